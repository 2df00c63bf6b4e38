package unnamed;

import android.content.UriPermission;
import android.net.Uri;

import java.util.ArrayList;

import kotlin.jvm.functions.Function2;

public final class UriPermissionCleanup extends ja3 implements Function2 {
    // Selects which of the two coroutine bodies this instance runs.
    public final int variant;
    public final UriPermissionJob this$0;

    public UriPermissionCleanup(UriPermissionJob uriPermissionJob, a20 continuation, int i) {
        super(2, continuation);
        this.variant = i;
        this.this$0 = uriPermissionJob;
    }

    @Override
    public final a20 g(a20 continuation, Object obj) {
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
                return ((UriPermissionCleanup) g((a20) obj2, (r20) obj)).j(sm3.a);
            default:
                r20 coroutineScope = (r20) obj;
                a20 continuation = (a20) obj2;
                UriPermissionCleanup uriPermissionCleanup = (UriPermissionCleanup) g(continuation, coroutineScope);
                sm3 unit = sm3.a;
                uriPermissionCleanup.j(unit);
                return unit;
        }
    }

    @Override
    public final Object j(Object obj) {
        switch (this.variant) {
            case 0:
                jo.V(obj);
                return this.this$0.permissionContext.permissionStore.queryPermissions(this.this$0.queryKey, this.this$0.queryValue);
            default:
                PermissionContext permissionContext = this.this$0.permissionContext;
                jo.V(obj);
                try {
                    // A result that is not an ArrayList of UriPermission throws
                    // ClassCastException, which the catch reports through error.
                    for (UriPermission permission : (ArrayList<UriPermission>) permissionContext.permissionStore.queryPermissions(this.this$0.queryKey, this.this$0.queryValue)) {
                        Uri uri = permission.getUri();
                        // Release permissions whose target can no longer be resolved.
                        if (UriUtils.resolveDocument(permissionContext.getContext(), uri) == null) {
                            permissionContext.permissionStore.releasePermission(permission);
                        }
                    }
                    // Success is reported only after every permission is checked; an exception
                    // stops the loop, keeps earlier releases and sends its message, possibly null,
                    // to error.
                    this.this$0.success(Boolean.TRUE);
                } catch (Exception e) {
                    this.this$0.error(e.getMessage());
                }
                return sm3.a;
        }
    }
}
