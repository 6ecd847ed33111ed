/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, firmware of the Nokia phone that no
 * registry serves: a tune for the phone's buzzer. The emulated phone has no buzzer, so play
 * does nothing.
 */
package com.nokia.mid.sound;

public class Sound {
  public Sound(byte[] data, int type) {
  }

  public void play(int loop) {
  }
}
