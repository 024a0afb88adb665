/*
 * A no-argument function that does nothing and returns Unit for kinds 0 and 1, which are shared as
 * two singletons. A NullPointerException is thrown only if it is built with another kind.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpAction extends Lambda<Unit> implements Function0<Unit> {

    public static final NoOpAction INSTANCE_ZERO = new NoOpAction(0);
    public static final NoOpAction INSTANCE_ONE = new NoOpAction(1);
    public final int kind;

    @Override
    public final Unit invoke() {
        if (kind != 0) {
            if (kind == 1) {
                return Unit.INSTANCE;
            }
            throw null;
        }
        return Unit.INSTANCE;
    }

    public NoOpAction(int kind) {
        super(0);
        this.kind = kind;
    }
}
