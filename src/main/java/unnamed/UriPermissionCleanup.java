/*
 * Coroutine body that works on the permissions held by a UriPermissionJob's plugin. Variant 0
 * returns the permissions that match the job's query key and value. Variant 1 walks those same
 * permissions, releases each one whose URI DocumentResolver cannot resolve, and reports the
 * outcome through the job's success or error callbacks. create copies the job and variant into a
 * new instance for the given completion, and invoke creates one and runs its body at once.
 */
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
    public final UriPermissionJob job;

    public UriPermissionCleanup(UriPermissionJob job, Continuation completion, int variant) {
        super(2, completion);
        this.variant = variant;
        this.job = job;
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        switch (this.variant) {
            case 0:
                return new UriPermissionCleanup(this.job, completion, 0);
            default:
                return new UriPermissionCleanup(this.job, completion, 1);
        }
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object completion) {
        switch (this.variant) {
            case 0:
                return ((UriPermissionCleanup) create((Continuation) completion, (CoroutineScope) scope)).invokeSuspend(Unit.INSTANCE);
            default:
                ((UriPermissionCleanup) create((Continuation) completion, (CoroutineScope) scope)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.variant) {
            case 0:
                RuntimeHelpers.throwOnFailure(result);
                return this.job.plugin.permissions.queryPermissions(this.job.queryKey, this.job.queryValue);
            default:
                StoragePlugin plugin = this.job.plugin;
                // throwOnFailure runs outside the try block, so its exception reaches the caller
                // instead of going to job.error.
                RuntimeHelpers.throwOnFailure(result);
                try {
                    // The query result is cast to ArrayList. If the type does not match, the cast
                    // throws here and the exception goes to job.error like any other.
                    for (UriPermission permission : (ArrayList<UriPermission>) plugin.permissions.queryPermissions(this.job.queryKey, this.job.queryValue)) {
                        Uri uri = permission.getUri();
                        // Release permissions whose target can no longer be resolved.
                        if (DocumentResolver.fromUri(plugin.getContext(), uri) == null) {
                            plugin.permissions.releasePermission(permission);
                        }
                    }
                    // Success is reported only after every permission has been checked. An
                    // exception partway through keeps the earlier releases in place and reports
                    // its message instead.
                    this.job.success(Boolean.TRUE);
                } catch (Exception e) {
                    this.job.error(e.getMessage());
                }
                return Unit.INSTANCE;
        }
    }
}
