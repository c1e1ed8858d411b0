package via.rider.util;

import android.support.annotation.NonNull;

/**
 * Forwards every {@link Throwable} it accepts onto the wrapped emitter.
 */
final class ErrorConsumer implements io.reactivex.functions.Consumer {

    @NonNull
    final io.reactivex.SingleEmitter delegate;

    private ErrorConsumer(@NonNull final io.reactivex.SingleEmitter emitter) {
        this.delegate = emitter;
    }

    /**
     * Returns a new consumer that forwards errors onto the given emitter.
     *
     * @param errorEmitter the emitter to forward errors to.
     * @return a new consumer instance.
     */
    @NonNull
    static io.reactivex.functions.Consumer create(@NonNull final io.reactivex.SingleEmitter errorEmitter) {
        return new ErrorConsumer(errorEmitter);
    }

    @Override
    public void accept(Object throwable) {
        // Only Throwable instances may be passed here; any other object fails this cast with
        // ClassCastException.
        delegate.onError((Throwable) throwable);
    }
}
