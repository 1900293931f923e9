/*
 * Plays a sound or vibration for a game event, but only when the matching option is on: option 0
 * gates sound and option 1 gates vibration.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class EffectPlayer implements Listener {
   private OptionsMenu options;

   public EffectPlayer(OptionsMenu options) {
      this.options = options;
   }

   /**
    * Only sound 0 plays a tone (frequency 60, 300 long); other ids do nothing.
    */
   public void playSound(int sound) {
      if (!this.options.isOptionSet(0)) {
         return;
      }

      switch (sound) {
         case 0:
            this.playTone(60, 300);
      }

   }

   /**
    * The Nokia Sound plays the tone once.
    */
   private void playTone(int frequency, int duration) {
      (new Sound(frequency, duration)).play(1);
   }

   /**
    * Vibration 0 is a short 150 ms buzz and 1 a long 1000 ms one, both at level 100.
    */
   public void vibrate(int vibration) {
      if (!this.options.isOptionSet(1)) {
         return;
      }

      try {
         switch (vibration) {
            case 0:
               DeviceControl.startVibra(100, 150L);
               return;
            case 1:
               DeviceControl.startVibra(100, 1000L);
        }
      } catch (IllegalStateException ex) {
         // vibration not available on this device
      }
   }
}
