/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, firmware of the Nokia phone that no
 * registry serves: the phone's back-light and vibra motor. The emulated phone has neither,
 * so both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) {
  }

  public static void startVibra(int freq, long duration) {
  }
}
