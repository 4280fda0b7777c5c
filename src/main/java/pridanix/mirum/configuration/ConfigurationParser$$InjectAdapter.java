/*
 * Dagger binding that builds ConfigurationParser instances. attach asks the linker for the members
 * binding of BaseXmlParser, and getDependencies reports it as a members-injection dependency. get
 * constructs a parser with the no-arg constructor and then runs injectMembers, which hands all
 * field injection to that supertype binding. attach must run before get or injectMembers, because
 * supertype stays null until then.
 */
package pridanix.mirum.configuration;

import pridanix.mirum.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    super("pridanix.mirum.configuration.ConfigurationParser", "members/pridanix.mirum.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/pridanix.mirum.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationParser object) {
    supertype.injectMembers(object);
  }

}
