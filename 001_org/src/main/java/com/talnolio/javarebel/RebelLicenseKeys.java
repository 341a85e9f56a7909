/*
 * Names of the configuration properties that control licensing, plus the default myJRebel host and
 * port.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelProperties;

public interface RebelLicenseKeys extends RebelProperties {

  String EXIT_EVAL_PROPERTY = "rebel.exit_eval";

  String FATAL_LICENSING_PROPERTY = "rebel.fatal_licensing";

  String LICENSE_PROPERTY = "rebel.license";

  String ASYNC_LICENSING_PROPERTY = "rebel.licensing.async";

  String PREFERRED_LICENSE_PROPERTY = "rebel.preferred.license";

  String NATIVE_PROXY_AUTH_PROPERTY = "rebel.http.native_proxy_auth";

  String LICENSE_URL_PROPERTY = "rebel.license.url";

  String LICENSE_EMAIL_PROPERTY = "rebel.license.email";

  /**
   * myJRebel host
   */
  String MYJREBEL_HOST_PROPERTY = "rebel.myjrebel.host";

  /**
   * myJRebel port
   */
  String MYJREBEL_PORT_PROPERTY = "rebel.myjrebel.port";

  /**
   * Default myJRebel address; 443 is the standard HTTPS port.
   */
  String MYJREBEL_HOST = "my.jrebel.com";

  int MYJREBEL_DEFAULT_PORT = 443;
}
