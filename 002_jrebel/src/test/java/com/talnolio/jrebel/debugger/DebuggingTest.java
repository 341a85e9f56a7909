package com.talnolio.jrebel.debugger;

import static org.junit.Assert.*;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jrebel.config.spi.JDeveloperClientAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/** Debugging with JRebel: steps leave JRebel's packages out while jrebel.properties says so. */
public class DebuggingTest {

  /** The debugged program: each line calls into a JRebel package. */
  public static class Tiny {
    public static void main(String[] args) {
      Either.right("first");
      Either.right("second");
    }
  }

  @Test
  public void stepsSkipRebelCodeUnlessConfigured() throws Exception {
    JDeveloperClientAdapter.init();
    stepIntoRebelCode(false);
    DebuggerSupport.activate();
    assertTrue(Bootstrap.virtualMachineManager() instanceof JRWrapper);

    LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
    Map<String, Connector.Argument> args = connector.defaultArguments();
    args.get("main").setValue(Tiny.class.getName());
    args.get("options").setValue("-cp " + System.getProperty("java.class.path"));
    VirtualMachine vm = connector.launch(args);
    assertTrue(vm instanceof java.lang.reflect.Proxy);

    EventRequestManager requests = vm.eventRequestManager();
    ClassPrepareRequest prepare = requests.createClassPrepareRequest();
    prepare.addClassFilter(Tiny.class.getName());
    prepare.enable();
    ClassPrepareEvent prepared = next(vm, ClassPrepareEvent.class);
    Location main = prepared.referenceType().methodsByName("main").get(0).location();
    requests.createBreakpointRequest(main).enable();
    vm.resume();
    ThreadReference thread = next(vm, BreakpointEvent.class).thread();

    Location over = step(vm, thread);
    assertEquals(Tiny.class.getName(), over.declaringType().name());
    assertEquals(main.lineNumber() + 1, over.lineNumber());

    stepIntoRebelCode(true);
    assertEquals(Either.class.getName(), step(vm, thread).declaringType().name());

    vm.resume();
    assertTrue(vm.process().waitFor(30, TimeUnit.SECONDS));
  }

  private static void stepIntoRebelCode(boolean value) throws Exception {
    File file = JRebelConfiguration.getDefault().getConfigurationFile();
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("rebel.ide.step_into_rebel_code=" + value + "\n").getBytes());
    JRebelConfiguration.getDefault().reinit(null);
  }

  private static Location step(VirtualMachine vm, ThreadReference thread) throws Exception {
    StepRequest step = vm.eventRequestManager().createStepRequest(thread, StepRequest.STEP_LINE, StepRequest.STEP_INTO);
    for (String pattern : new String[] { "java.*", "jdk.*", "sun.*" }) {
      step.addClassExclusionFilter(pattern);
    }
    step.enable();
    vm.resume();
    Location location = next(vm, StepEvent.class).location();
    vm.eventRequestManager().deleteEventRequest(step);
    return location;
  }

  private static <T extends Event> T next(VirtualMachine vm, Class<T> type) throws Exception {
    while (true) {
      EventSet set = vm.eventQueue().remove(30000);
      assertNotNull("no " + type.getSimpleName(), set);
      for (Event event : set) {
        if (type.isInstance(event)) {
          return type.cast(event);
        }
      }
      set.resume();
    }
  }
}
