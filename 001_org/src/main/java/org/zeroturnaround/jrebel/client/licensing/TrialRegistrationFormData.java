package org.zeroturnaround.jrebel.client.licensing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * The trial registration form. {@link #toString()} is the query that is sent to {@link HeadlessTrialAPI#JREBEL_ONLINE_REGISTRATION}.
 */
public class TrialRegistrationFormData {

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String company;
  private String guid;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String company, String guid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.guid = guid;
  }

  /** @return a form with the name taken from the user's account name (<code>rebel.user</code>, else <code>user.name</code>), e.g. "john.smith" */
  public static TrialRegistrationFormData preFilled() {
    String user = StringUtils.defaultString(System.getProperty("rebel.user", System.getProperty("user.name")));
    String[] names = user.split("[._ ]", 2);
    String first = StringUtils.capitalize(names[0]);
    String last = names.length > 1 ? StringUtils.capitalize(names[1]) : "";
    return new TrialRegistrationFormData(first, last, "", "", "", null);
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }

  /** @return the IDE the trial is registered from */
  public String getRegisteredVia() {
    return JRebelClientAdapter.getInstance().getClientSettings().getProperty(JRebelClientSettings.PROPERTY_REBEL_ENV_IDE);
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  /** @return whether every field is filled and the e-mail address looks like one */
  public boolean isDataValidForRegistration() {
    return StringUtils.isNoneBlank(firstName, lastName, phone, company)
        && email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }

  @Override
  public String toString() {
    return "?first_name=" + encode(firstName) + "&last_name=" + encode(lastName) + "&email=" + encode(email)
        + "&phone=" + encode(phone) + "&organization=" + encode(company) + (guid != null ? "&guid=" + encode(guid) : "");
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(StringUtils.defaultString(value), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
