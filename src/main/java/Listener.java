/**
 * The game's sound and vibration effects, each picked by an id; an EffectPlayer is held as one.
 */
public interface Listener
{
  void playSound(int sound);
  
  void vibrate(int vibration);
}
