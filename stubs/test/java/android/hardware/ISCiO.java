/*
 * Stand-in for the hidden system interface of a SCiO sensor built into a phone, which only such
 * phones carry. It has the members the SDK calls by reflection, and its Stub finds a service
 * registered under "SCiO_service" the way a generated binder stub does; BuiltInSensor implements it.
 */
package android.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ISCiO extends IInterface {

    /** The size of message 1 (dark), 2 (sample) or 3 (gradient). */
    int getMessageSize(byte message);

    /** Fills the three messages of one sample. */
    void takeSample(byte[] dark, byte[] sample, byte[] gradient);

    /** Writes the sensor id and gives its length. */
    int getID(byte[] id);

    String getI2STag();

    abstract class Stub extends Binder implements ISCiO {
        private static final String DESCRIPTOR = "android.hardware.ISCiO";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISCiO asInterface(IBinder binder) {
            // Gives only a local implementation and casts it; a generated stub would wrap any
            // other binder in a proxy instead.
            return binder == null ? null : (ISCiO) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
