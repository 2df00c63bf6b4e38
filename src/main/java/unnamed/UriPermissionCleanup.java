package unnamed;

import android.content.UriPermission;
import android.net.Uri;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class UriPermissionCleanup extends SuspendLambda implements Function2 {
    // Selects which of the two coroutine bodies this instance runs.
    public final int variant;
    public final UriPermissionJob this$0;

    public UriPermissionCleanup(UriPermissionJob uriPermissionJob, Continuation continuation, int i) {
        super(2, continuation);
        this.variant = i;
        this.this$0 = uriPermissionJob;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        // Each call builds a fresh instance with the same variant, so every run gets its own
        // continuation.
        switch (this.variant) {
            case 0:
                return new UriPermissionCleanup(this.this$0, continuation, 0);
            default:
                return new UriPermissionCleanup(this.this$0, continuation, 1);
        }
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                // Variant 0 returns the query result, while the other variant discards it and
                // returns unit.
                return ((UriPermissionCleanup) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
            default:
                CoroutineScope coroutineScope = (CoroutineScope) obj;
                Continuation continuation = (Continuation) obj2;
                UriPermissionCleanup uriPermissionCleanup = (UriPermissionCleanup) create(continuation, coroutineScope);
                Unit unit = Unit.INSTANCE;
                uriPermissionCleanup.invokeSuspend(unit);
                return unit;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.variant) {
            case 0:
                RuntimeHelpers.throwOnFailure(obj);
                return this.this$0.plugin.permissions.queryPermissions(this.this$0.queryKey, this.this$0.queryValue);
            default:
                StoragePlugin plugin = this.this$0.plugin;
                RuntimeHelpers.throwOnFailure(obj);
                try {
                    // A result that is not an ArrayList of UriPermission throws
                    // ClassCastException, which the catch reports through error.
                    for (UriPermission permission : (ArrayList<UriPermission>) plugin.permissions.queryPermissions(this.this$0.queryKey, this.this$0.queryValue)) {
                        Uri uri = permission.getUri();
                        // Release permissions whose target can no longer be resolved.
                        if (DocumentResolver.fromUri(plugin.getContext(), uri) == null) {
                            plugin.permissions.releasePermission(permission);
                        }
                    }
                    // Success is reported only after every permission is checked; an exception
                    // stops the loop, keeps earlier releases and sends its message, possibly null,
                    // to error.
                    this.this$0.success(Boolean.TRUE);
                } catch (Exception e) {
                    this.this$0.error(e.getMessage());
                }
                return Unit.INSTANCE;
        }
    }
}
