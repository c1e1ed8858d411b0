package via.rider.util;

import android.support.annotation.NonNull;

/**
 * Forwards every {@link Throwable} it accepts onto the wrapped emitter.
 */
final class ErrorConsumer implements io.reactivex.c.e {

    @NonNull
    final io.reactivex.u delegate;

    private ErrorConsumer(@NonNull final io.reactivex.u emitter) {
        this.delegate = emitter;
    }

    /**
     * Returns a new consumer that forwards errors onto the given emitter.
     *
     * @param errorEmitter the emitter to forward errors to.
     * @return a new consumer instance.
     */
    @NonNull
    static io.reactivex.c.e create(@NonNull final io.reactivex.u errorEmitter) {
        return new ErrorConsumer(errorEmitter);
    }

    @Override
    public void accept(Object throwable) {
        // Only Throwable instances may be passed here; any other object fails this cast with
        // ClassCastException.
        delegate.a((Throwable) throwable);
    }
}
