// Stand-in for the obfuscated support-library Fragment: hands the framework's lifecycle and
// calls on to android.app.Fragment under the short names the app uses.
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		d(savedInstanceState);
	}

	public void d(Bundle savedInstanceState) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		e(savedInstanceState);
	}

	public void e(Bundle savedInstanceState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		j();
	}

	public void j() {
	}

	@Override
	public void onPause() {
		super.onPause();
		k();
	}

	public void k() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		g(outState);
	}

	public void g(Bundle outState) {
	}

	@Override
	public void onStop() {
		super.onStop();
		n();
	}

	public void n() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return a(item);
	}

	public boolean a(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public e c() {
		return (e) getActivity();
	}

	public void c(boolean hasMenu) {
		setHasOptionsMenu(hasMenu);
	}

	public void b(boolean retain) {
		setRetainInstance(retain);
	}

	public Resources d() {
		return getResources();
	}

	public String a(int resId) {
		return getString(resId);
	}

	public void a(Intent intent) {
		startActivity(intent);
	}

	public void b(Bundle args) {
		setArguments(args);
	}

	public g e() {
		return new g(getFragmentManager());
	}
}
