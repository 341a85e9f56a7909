package org.zeroturnaround.javarebel.preferences;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class PreferencesStoreTest {

  private static File newHome() throws Exception {
    return Files.createTempDirectory("jrebel-home").toFile();
  }

  @Test
  public void valuesSurviveANewInstanceOnTheSameFolder() throws Exception {
    File home = newHome();
    Preferences prefs = PreferencesFactory.getInstance(home);
    prefs.put("a", "1");
    prefs.putBytes("token", new byte[] { 1, 2, 3 });
    prefs.put("gone", "x");
    prefs.remove("gone");

    Preferences reopened = PreferencesFactory.getInstance(home);
    assertEquals("1", reopened.get("a"));
    assertArrayEquals(new byte[] { 1, 2, 3 }, reopened.getBytes("token"));
    assertNull(reopened.get("gone"));
    assertEquals("dflt", reopened.get("gone", "dflt"));
    assertTrue(new File(home, "jrebel.prefs").length() > 0);

    reopened.clear();
    assertNull(PreferencesFactory.getInstance(home).get("a"));
  }

  @Test
  public void operationChangesSeveralKeysAtOnce() throws Exception {
    File home = newHome();
    Preferences prefs = PreferencesFactory.getInstance(home);
    prefs.put("count", "41");
    prefs.run(new PreferencesOperation() {
      @Override
      public void execute(PreferencesOperation.PreferencesMap currentMap) {
        currentMap.put("count", String.valueOf(Integer.parseInt(currentMap.get("count")) + 1));
        currentMap.put("other", "y");
      }
    });
    Preferences reopened = PreferencesFactory.getInstance(home);
    assertEquals("42", reopened.get("count"));
    assertEquals("y", reopened.get("other"));
  }

  @Test
  public void disabledWritingKeepsTheFileUnchanged() throws Exception {
    File home = newHome();
    Preferences prefs = PreferencesFactory.getInstance(home);
    prefs.put("a", "1");
    byte[] before = Files.readAllBytes(new File(home, "jrebel.prefs").toPath());
    prefs.setWritingEnabled(false);
    prefs.put("a", "2");
    prefs.remove("a");
    prefs.clear();
    assertTrue(Arrays.equals(before, Files.readAllBytes(new File(home, "jrebel.prefs").toPath())));
    assertEquals("1", PreferencesFactory.getInstance(home).get("a"));
  }

  @Test
  public void typedAdaptersOfTheWrapper() {
    PreferencesWrapper wrapper = PreferencesWrapper.getInstance();
    assertEquals(Long.valueOf(7L), wrapper.getLongPref("test.missing-long", 7L).getValue());
    assertFalse(wrapper.getLongPref("test.missing-long", null).isPresent());
    assertNull(wrapper.getStringPref("test.missing-string", null).getValue());

    wrapper.getPrefs().put("test.first-install", "1500000000000");
    assertEquals(Long.valueOf(1500000000000L), wrapper.getLongPref("test.first-install", 0).getValue());

    IntegerPreference count = wrapper.getIntegerPref("test.count", 0);
    count.setValue(5);
    count.increment();
    assertEquals(Integer.valueOf(6), wrapper.getIntegerPref("test.count", 0).getValue());

    wrapper.getBooleanPref("test.flag", false).setValue(true);
    assertTrue(wrapper.getBooleanPref("test.flag", false).getValue());
  }
}
