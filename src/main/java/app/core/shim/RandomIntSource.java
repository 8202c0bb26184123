package app.core.shim;

import java.util.Random;

public abstract class RandomIntSource extends IntSource {
   public abstract Random random();

   /**
    * Delegates to the subclass's Random on every call, so values span the full int range,
    * negatives included.
    */
   @Override
   public final int nextInt() {
      return this.random().nextInt();
   }
}
