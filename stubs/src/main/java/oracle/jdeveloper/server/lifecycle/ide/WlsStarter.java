/*
 * STAND-IN (stubs/): JDeveloper's starter of the integrated WebLogic server.
 */
package oracle.jdeveloper.server.lifecycle.ide;

import oracle.jdeveloper.runner.JStarter;

public class WlsStarter extends JStarter {
}
