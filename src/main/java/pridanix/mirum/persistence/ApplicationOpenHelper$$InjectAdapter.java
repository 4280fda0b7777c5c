/*
 * Supplies ApplicationOpenHelper instances to a Dagger object graph. attach looks up three
 * bindings by key, getDependencies reports them to the graph, get builds the helper through its
 * Context constructor, and injectMembers fills in the injected fields. The binding fields stay
 * null until attach has run, so the linker must call attach before get or injectMembers.
 */
package pridanix.mirum.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> contextBinding;
  private Binding<UpgradeHelper> upgradeHelperBinding;
  private Binding<OrmLiteSqliteOpenHelper> supertypeBinding;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag and the
    // type; true matches the @Singleton on ApplicationOpenHelper.
    super("pridanix.mirum.persistence.ApplicationOpenHelper", "members/pridanix.mirum.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    contextBinding = (Binding<Context>)linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
    upgradeHelperBinding = (Binding<UpgradeHelper>)linker.requestBinding("pridanix.mirum.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
    // The trailing false and true let this lookup succeed even when the superclass declares no
    // @Inject members.
    supertypeBinding = (Binding<OrmLiteSqliteOpenHelper>)linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only Context is needed to construct the helper; the other two bindings matter only for
    // member injection.
    getBindings.add(contextBinding);
    injectMembersBindings.add(upgradeHelperBinding);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public ApplicationOpenHelper get() {
    // The constructor throws IllegalStateException on a second instance, so this path relies on
    // singleton scoping to be reached once.
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    // _upgradeHelper is package-private, so this adapter has to stay in the same package to assign
    // it.
    object._upgradeHelper = upgradeHelperBinding.get();
    supertypeBinding.injectMembers(object);
  }

}
