/**
 * Two callbacks that each take one int; an EffectPlayer is held as one.
 */
public interface Listener
{
  void navigate(int p0);
  
  void select(int p0);
}
