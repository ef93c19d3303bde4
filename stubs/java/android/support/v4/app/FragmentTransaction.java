// Stand-in for the support-library fragment transaction (unnamed in the app's code): hands on
// to android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction {

	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction a(int containerId, Fragment fragment) {
		transaction.add(containerId, fragment);
		return this;
	}

	public FragmentTransaction b(int containerId, Fragment fragment) {
		transaction.replace(containerId, fragment);
		return this;
	}

	public FragmentTransaction a(int enter, int exit, int popEnter, int popExit) {
		transaction.setCustomAnimations(enter, exit, popEnter, popExit);
		return this;
	}

	public FragmentTransaction a(String name) {
		transaction.addToBackStack(name);
		return this;
	}

	public int a() {
		return transaction.commit();
	}
}
