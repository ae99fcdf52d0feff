/*
 * Stand-in for the support library's app-compat activity (minified name): an Activity whose
 * f() gives the fragment manager, a() a transaction, a(id, fragment, tag) an add and b() the
 * commit, over the platform's android.app fragments.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

@SuppressWarnings("deprecation")
public class c extends Activity {

    public Manager f() {
        return new Manager(getFragmentManager());
    }

    public static class Manager {
        private final FragmentManager manager;

        Manager(FragmentManager manager) {
            this.manager = manager;
        }

        public Transaction a() {
            return new Transaction(manager.beginTransaction());
        }
    }

    public static class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        public Transaction a(int containerId, Fragment fragment, String tag) {
            transaction.add(containerId, fragment, tag);
            return this;
        }

        public int b() {
            return transaction.commit();
        }
    }
}
