/*
 * Packs seventeen small coroutine bodies into one SuspendLambda and picks one by caseIndex:
 * cancelling WorkManager work by tag, storing a callback handle in preferences, comparing byte
 * ranges, finding and describing documents, sending to event sinks, taking persistable URI
 * permissions, checking and removing preference keys, querying a file path and opening a URL
 * connection. Callers use it as a Function2, passing a value and a continuation. invoke calls
 * create to build a fresh copy that carries the same receiver and argument, then runs that copy's
 * invokeSuspend with Unit. For cases 3, 12, 13 and 14 the value given to create becomes the copy's
 * receiver. invokeSuspend keeps no label state, so each body runs straight through.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.work.Operation;
import androidx.work.WorkManager;

import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

public final class TaskSuspendLambda extends SuspendLambda implements Function2 {
   /**
    * Chooses the body. create hands it on to the copy unchanged, except that any index above 15
    * becomes 16.
    */
   public final int caseIndex;
   /**
    * Not final, because cases 3, 12, 13 and 14 assign it after construction from the value given
    * to create.
    */
   public Object receiver;
   /**
    * Input for the chosen case: a task id, callback handle, byte range, child name, message, URI,
    * key set or list, proxy and so on.
    */
   public final Object argument;

   public TaskSuspendLambda(Object receiver, Object argument, Continuation completion, int caseIndex) {
      // Arity 2 matches Function2: a value plus the completion continuation.
      super(2, completion);
      this.caseIndex = caseIndex;
      this.receiver = receiver;
      this.argument = argument;
   }

   /**
    * Used by cases 3, 12, 13 and 14, which leave receiver null until create assigns it.
    */
   public TaskSuspendLambda(Object argument, Continuation completion, int caseIndex) {
      super(2, completion);
      this.caseIndex = caseIndex;
      this.argument = argument;
   }

   @Override
   public final Continuation create(Continuation completion, Object value) {
      Continuation created;
      switch(this.caseIndex) {
      case 0:
         created = new TaskSuspendLambda((WorkManager)this.receiver, (String)this.argument, completion, 0);
         break;
      case 1:
         created = new TaskSuspendLambda((DownloadHost)this.receiver, (String)this.argument, completion, 1);
         break;
      case 2:
         created = new TaskSuspendLambda((DownloadHost)this.receiver, (Long)this.argument, completion, 2);
         break;
      case 3:
         TaskSuspendLambda rangeLambda = new TaskSuspendLambda((ByteRange)this.argument, completion, 3);
         // Here the value from invoke, not this.receiver, becomes the receiver; for case 3 it is
         // the ByteRange to be tested.
         rangeLambda.receiver = value;
         return rangeLambda;
      case 4:
         created = new TaskSuspendLambda((DocumentFile)this.receiver, (Context)this.argument, completion, 4);
         break;
      case 5:
         created = new TaskSuspendLambda((DocumentCallback)this.receiver, (String)this.argument, completion, 5);
         break;
      case 6:
         created = new TaskSuspendLambda((ChannelOwner)this.receiver, (String)this.argument, completion, 6);
         break;
      case 7:
         created = new TaskSuspendLambda((ChannelOwner)this.receiver, this.argument, completion, 7);
         break;
      case 8:
         created = new TaskSuspendLambda((UriPermission)this.receiver, (UriPermissionJob)this.argument, completion, 8);
         break;
      case 9:
         created = new TaskSuspendLambda((ProgressChannelOwner)this.receiver, (String)this.argument, completion, 9);
         break;
      case 10:
         created = new TaskSuspendLambda((ProgressChannelOwner)this.receiver, this.argument, completion, 10);
         break;
      case 11:
         created = new TaskSuspendLambda((PermissionHolder)this.receiver, (Uri)this.argument, completion, 11);
         break;
      case 12:
         // The block function goes into argument, and the caller's CoroutineScope becomes the
         // receiver just below.
         TaskSuspendLambda blockLambda = new TaskSuspendLambda((Function2)this.argument, completion, 12);
         blockLambda.receiver = value;
         return blockLambda;
      case 13:
         TaskSuspendLambda keySetLambda = new TaskSuspendLambda((Set)this.argument, completion, 13);
         keySetLambda.receiver = value;
         return keySetLambda;
      case 14:
         TaskSuspendLambda keyListLambda = new TaskSuspendLambda((List)this.argument, completion, 14);
         keyListLambda.receiver = value;
         return keyListLambda;
      case 15:
         created = new TaskSuspendLambda((Context)this.receiver, (Uri)this.argument, completion, 15);
         break;
      default:
         // Any index not matched above yields case 16, the URL and Proxy body.
         created = new TaskSuspendLambda((URL)this.receiver, (Proxy)this.argument, completion, 16);
      }

      return created;
   }

   @Override
   public final Object invoke(Object value, Object completion) {
      Object result;
      switch(this.caseIndex) {
      case 0:
         // The cast only checks the type of value; create ignores value for this case and reuses
         // this.receiver.
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 1:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 2:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 3:
         // Case 3 gets a ByteRange instead of a scope, and it becomes the copy's receiver.
         ByteRange range = (ByteRange)value;
         TaskSuspendLambda rangeLambda = (TaskSuspendLambda)this.create((Continuation)completion, range);
         result = rangeLambda.invokeSuspend(Unit.INSTANCE);
         break;
      case 4:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 5:
         CoroutineScope scope = (CoroutineScope)value;
         ((TaskSuspendLambda)this.create((Continuation)completion, scope)).invokeSuspend(Unit.INSTANCE);
         result = Unit.INSTANCE;
         break;
      case 6:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 7:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 8:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 9:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 10:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 11:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 12:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      case 13:
         // Cases 13 and 14 get a KeyStore as the value, and it becomes the receiver that the body
         // reads or edits.
         KeyStore keyStore = (KeyStore)value;
         TaskSuspendLambda keySetLambda = (TaskSuspendLambda)this.create((Continuation)completion, keyStore);
         result = keySetLambda.invokeSuspend(Unit.INSTANCE);
         break;
      case 14:
         KeyStore store = (KeyStore)value;
         TaskSuspendLambda keyListLambda = (TaskSuspendLambda)this.create((Continuation)completion, store);
         keyListLambda.invokeSuspend(Unit.INSTANCE);
         result = Unit.INSTANCE;
         break;
      case 15:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
         break;
      default:
         result = ((TaskSuspendLambda)this.create((Continuation)completion, (CoroutineScope)value)).invokeSuspend(Unit.INSTANCE);
      }

      return result;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         // Serves as the loop counter in case 5 and as the missing-key flag in case 13.
         int index = 0;
         Unit unit = Unit.INSTANCE;
         // Stays null when case 8 or case 15 finds nothing, and is then returned as null.
         Object found = null;
         Object argument = this.argument;
         switch (this.caseIndex) {
            case 0:
               RuntimeHelpers.throwOnFailure(result);
               // Blocks on the operation's result future, so this thread waits until the
               // cancellation of work tagged "taskId=" plus the id has completed.
               return ((WorkManager) this.receiver).cancelAllWorkByTag("taskId=" + (String) argument).getResult().get();
            case 1: {
               String taskId = (String) argument;
               RuntimeHelpers.throwOnFailure(result);
               Context context = ((DownloadHost) this.receiver).applicationContext;
               if (context == null) {
                  Primitives.throwUninitialized("applicationContext");
               }
               Operation cancelOperation = WorkManager.getInstance(context).cancelAllWorkByTag("taskId=" + taskId);
               Object outcome = cancelOperation;
               try {
                  // Any failure while waiting is logged as a warning instead of thrown. The case
                  // then returns Log.w's int result rather than the operation outcome.
                  outcome = cancelOperation.getResult().get();
               } catch (Throwable e) {
                  int logResult = Log.w("BackgroundDownloader",
                        "Could not kill task wih id " + taskId + " in operation: " + outcome);
                  outcome = Integer.valueOf(logResult);
               }
               return outcome;
            }
            case 2: {
               RuntimeHelpers.throwOnFailure(result);
               Context context = ((DownloadHost) this.receiver).applicationContext;
               if (context == null) {
                  Primitives.throwUninitialized("applicationContext");
               }
               SharedPreferences.Editor editor = SharedUtils.getPreferences(context).edit();
               Long handle = (Long) argument;
               // A non-null handle is stored under the fixed key; null removes that key, so a
               // later read finds no handle.
               if (handle != null) {
                  Log.d("BackgroundDownloader", "Registering callbackDispatcher handle " + handle);
                  editor.putLong("com.bbflight.background_downloader.callbackDispatcherRawHandle", handle);
               } else {
                  editor.remove("com.bbflight.background_downloader.callbackDispatcherRawHandle");
               }
               // apply queues the write without waiting, and the editor itself is the return
               // value.
               editor.apply();
               return editor;
            }
            case 3: {
               RuntimeHelpers.throwOnFailure(result);
               ByteRange range = (ByteRange) this.receiver;
               // Returns true only when the receiver is an InitialRange whose position is at or
               // before the argument's position.
               return range instanceof InitialRange && range.position <= ((ByteRange) argument).position;
            }
            case 4:
               RuntimeHelpers.throwOnFailure(result);
               // Returns whatever describeDocument gives for the receiver document and the context
               // argument.
               return SharedUtils.describeDocument((DocumentFile) this.receiver, (Context) argument);
            case 5: {
               DocumentCallback callback = (DocumentCallback) this.receiver;
               RuntimeHelpers.throwOnFailure(result);
               try {
                  DocumentFile doc = callback.doc;
                  if (doc == null) {
                     Primitives.throwUninitialized("doc");
                  }
                  String name = (String) argument;
                  // Only direct children are searched; no subfolders are entered.
                  DocumentFile[] children = doc.listFiles();
                  int length = children.length;
                  DocumentFile child;
                  // find the first child with the requested name
                  while (true) {
                     // If no name matches, child ends as null and the callback gets success(null)
                     // rather than an error.
                     if (index >= length) {
                        child = null;
                        break;
                     }
                     child = children[index];
                     if (name.equals(child.getName())) {
                        break;
                     }
                     index++;
                  }
                  callback.success(child != null ? SharedUtils.describeDocument(child, callback.plugin.getContext()) : null);
                  return unit;
               } catch (Exception e) {
                  callback.error(e.getMessage());
               }
               return unit;
            }
            case 6: {
               RuntimeHelpers.throwOnFailure(result);
               ChannelOwner owner = (ChannelOwner) this.receiver;
               EventSinkHandle sink = owner.sink;
               // With no sink attached nothing is sent, and the case returns null instead of Unit.
               if (sink != null) {
                  String code = owner.getErrorCode();
                  String message = (String) argument;
                  ((EventSinkImpl) sink).error(code, message, null);
               } else {
                  unit = null;
               }
               return unit;
            }
            case 7: {
               RuntimeHelpers.throwOnFailure(result);
               EventSinkHandle sink = ((ChannelOwner) this.receiver).sink;
               // Sends the argument as a success event. It returns null instead of Unit when no
               // sink is attached.
               if (sink != null) {
                  ((EventSinkImpl) sink).success(argument);
               } else {
                  unit = null;
               }
               return unit;
            }
            case 8: {
               RuntimeHelpers.throwOnFailure(result);
               UriPermission permission = (UriPermission) this.receiver;
               Uri uri = permission.getUri();
               StoragePlugin plugin = ((UriPermissionJob) argument).plugin;
               Context context = plugin.getContext();
               // fromUri may give null, which leaves found null and leads to the release below.
               DocumentFile document = DocumentResolver.fromUri(context, uri);
               if (document != null) {
                  found = SharedUtils.describeDocument(document, context);
               }
               // the document is no longer reachable, so drop the stored permission
               if (found == null) {
                  plugin.permissions.releasePermission(permission);
               }
               return found;
            }
            case 9: {
               RuntimeHelpers.throwOnFailure(result);
               ProgressChannelOwner owner = (ProgressChannelOwner) this.receiver;
               EventSinkHandle sink = owner.sink;
               // Same as case 6, but reads the sink and error code of a ProgressChannelOwner.
               if (sink != null) {
                  String code = owner.getErrorCode();
                  String message = (String) argument;
                  ((EventSinkImpl) sink).error(code, message, null);
               } else {
                  unit = null;
               }
               return unit;
            }
            case 10: {
               RuntimeHelpers.throwOnFailure(result);
               EventSinkHandle sink = ((ProgressChannelOwner) this.receiver).sink;
               // Same as case 7, but for a ProgressChannelOwner's sink.
               if (sink != null) {
                  ((EventSinkImpl) sink).success(argument);
               } else {
                  unit = null;
               }
               return unit;
            }
            case 11: {
               RuntimeHelpers.throwOnFailure(result);
               StoragePlugin plugin = ((PermissionHolder) this.receiver).plugin;
               PermissionStore permissions = plugin.permissions;
               Uri uri = (Uri) argument;
               // 3 = read and write access
               ((StoragePlugin) permissions.host).getContext().getContentResolver().takePersistableUriPermission(uri, 3);
               DocumentFile tree = DocumentFile.fromTreeUri(plugin.getContext(), uri);
               // Returns null when the tree is missing or is not a directory; the permission taken
               // above is kept in either case.
               return tree.exists() && tree.isDirectory() ? SharedUtils.describeDocument(tree, plugin.getContext()) : null;
            }
            case 12: {
               RuntimeHelpers.throwOnFailure(result);
               CoroutineContext context = ((CoroutineScope) this.receiver).getCoroutineContext();
               ContinuationInterceptor.Key key = ContinuationInterceptor.Key;
               // The receiving scope's dispatcher; the blocking wait below runs on it.
               CoroutineDispatcher dispatcher = (CoroutineDispatcher) context.get(key);
               Object outcome = dispatcher;
               CompletableDeferred signal = CoroutineSupport.newSignal();
               CoroutineStart start = CoroutineStart.UNDISPATCHED;
               SignalLambda block = new SignalLambda(signal, (Function2) argument, null, 11);
               // If the combined context lacks a dispatcher, the default dispatcher is added so
               // the started job has somewhere to run.
               CoroutineContext jobContext = CoroutineSupport.combineContext(EmptyCoroutineContext.INSTANCE, dispatcher, true);
               CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
               if (jobContext != defaultDispatcher && jobContext.get(key) == null) {
                  jobContext = jobContext.plus(defaultDispatcher);
               }
               JobCoroutine job;
               if (start == CoroutineStart.LAZY) {
                  job = new LazyJobCoroutine(jobContext, block);
               } else {
                  job = new EagerJobCoroutine(jobContext, true);
               }
               // The start mode here is UNDISPATCHED, so the block begins on the current thread
               // right away, before the wait below.
               job.start(start, job, block);
               // block on the caller's dispatcher until the started job has signalled completion
               while (!signal.isCompleted()) {
                  try {
                     outcome = SharedUtils.runBlocking(dispatcher, new AwaitSignalLambda(signal, null, 0));
                  } catch (InterruptedException e) {
                     // An interrupt retries the wait instead of failing the case.
                     continue;
                  }
                  // After one runBlocking call that returns normally, its value is returned
                  // without checking the signal again.
                  return outcome;
               }
               // Reached only when the signal was already complete before any wait, for example
               // when the block finished while it started undispatched.
               outcome = signal.getCompleted();
               return outcome;
            }
            case 13: {
               RuntimeHelpers.throwOnFailure(result);
               Iterable keys = ((KeyStore) this.receiver).asMap().keySet();
               // collectionSizeOrDefault sizes the list from the key collection, or uses 10 when
               // the size is unknown.
               ArrayList names = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(keys, 10));
               for (PreferenceKey key : (Iterable<PreferenceKey>) keys) {
                  names.add(key.name);
               }
               // For a store holding keys a and b: {a} gives false, {a, c} gives true, KeySets.ALL
               // always gives true, and null or an empty set gives false.
               Set wanted = (Set) argument;
               // true when any wanted key is missing from the store
               if (wanted != KeySets.ALL) {
                  if (wanted != null && !wanted.isEmpty()) {
                     Iterator iterator = wanted.iterator();
                     do {
                        if (!iterator.hasNext()) {
                           return index != 0;
                        }
                     } while (names.contains((String) iterator.next()));
                     index = 1;
                  }
               } else {
                  index = 1;
               }
               return index != 0;
            }
            case 14: {
               KeyStore store = (KeyStore) this.receiver;
               RuntimeHelpers.throwOnFailure(result);
               Iterable names = (List) argument;
               // A null list clears every entry after checkMutable; otherwise each named key is
               // removed one at a time.
               if (names != null) {
                  for (String name : (Iterable<String>) names) {
                     store.remove(new PreferenceKey(name));
                  }
               } else {
                  store.checkMutable();
                  store.entries.clear();
               }
               return unit;
            }
            case 15: {
               RuntimeHelpers.throwOnFailure(result);
               // Asks the content resolver for only the _data column of the URI.
               String[] projection = {"_data"};
               Cursor cursor = ((Context) this.receiver).getContentResolver().query((Uri) argument, projection, null, null, null);
               // A null cursor or an empty result leaves found null.
               if (cursor != null) {
                  try {
                     if (cursor.moveToFirst()) {
                        found = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                     }
                  } catch (Throwable e) {
                     // On failure the cursor is closed with the exception attached, then the
                     // exception propagates; on success it is closed below.
                     try {
                        throw e;
                     } finally {
                        RuntimeHelpers.closeFinally(cursor, e);
                     }
                  }
                  cursor.close();
               }
               return found;
            }
            default: {
               RuntimeHelpers.throwOnFailure(result);
               URL url = (URL) this.receiver;
               Proxy proxy = (Proxy) argument;
               // A null proxy means a direct connection through Proxy.NO_PROXY. openConnection
               // only creates the connection object and does not connect yet.
               return url.openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
            }
         }
      } catch (Throwable thrown) {
         // Every case's failure, including one from throwOnFailure, leaves through here with its
         // original type.
         throw rethrow(thrown);
      }
   }

   // rethrows checked exceptions without wrapping them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
