/*
 * A one-argument predicate over files whose test depends on kind. Kind 0 accepts a file that is
 * not hidden, is neither of the two files held in owner and extensions, and has no .nomedia child.
 * Kind 1 accepts a file whose extension is in extensions and whose name starts with none of
 * config, base or split. It then records the accepted file's stem in the owning fragment's query,
 * so later files sharing that prefix are refused.
 */
package unnamed;

import app.fileselect.BaseScanFragment;

import java.io.File;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class ApkFileFilter extends Lambda<Boolean> implements Function1<Object, Boolean> {

    public final int kind;
    /**
     * With kind 1, the BaseScanFragment whose query is read and updated. With kind 0, a File to
     * exclude.
     */
    public final Object owner;
    /**
     * With kind 1, a List of accepted extensions. With kind 0, a second File to exclude.
     */
    public final Object extensions;

    @Override
    public final Boolean invoke(Object obj) {
        int i = this.kind;
        boolean z = false;
        if (i != 0) {
            if (i == 1) {
                File file = (File) obj;
                List list = (List) this.extensions;
                String name = file.getName();
                // The extension is the text after the last dot, so app.v2.apk yields apk.
                if (list.indexOf(StringsKt.substringAfterLast(name, '.', "")) > -1) {
                    BaseScanFragment baseScanFragment = (BaseScanFragment) this.owner;
                    String name2 = file.getName();
                    if (!StringsKt.startsWith(name2, "config", false)) {
                        String name3 = file.getName();
                        if (!StringsKt.startsWith(name3, "base", false)) {
                            String name4 = file.getName();
                            if (!StringsKt.startsWith(name4, "splits", false)) {
                                String name5 = file.getName();
                                if (!StringsKt.startsWith(name5, "splits", false)) {
                                    String name6 = file.getName();
                                    if (!StringsKt.startsWith(name6, "split", false)) {
                                        // Accept only the first file of a bundle and remember its base name
                                        if (!((baseScanFragment.query.length() > 0) && StringsKt.startsWith(file.getName(), baseScanFragment.query, false))) {
                                            String name7 = file.getName();
                                            // The stem ends at the first dot, so app.v2.apk is
                                            // stored as app. A later app.v3.apk then starts with
                                            // the query and is refused.
                                            int n = StringsKt.indexOf(name7, ".", 0, false);
                                            if (n != -1) {
                                                name7 = name7.substring(0, n);
                                            }
                                            baseScanFragment.query = name7;
                                            z = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return z;
            }
            // Any kind other than 0 or 1 throws a NullPointerException.
            throw null;
        }
        File file = (File) obj;
        if (!file.isHidden()) {
            boolean sameAsOwner = Intrinsics.areEqual(file, (File) this.owner);
            boolean sameAsExtensions = Intrinsics.areEqual(file, (File) this.extensions);
            if (!sameAsOwner && !sameAsExtensions && !new File(file, ".nomedia").exists()) {
                return true;
            }
            return false;
        }
        return false;
    }

    public ApkFileFilter(int i, Object obj, Object obj2) {
        super(1);
        this.kind = i;
        this.owner = obj;
        this.extensions = obj2;
    }
}
