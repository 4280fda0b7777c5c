/*
 * Dagger binding that constructs the singleton BitmapFactory. attach asks the linker for the
 * FileUtils, BitmapUtils, BitmapPool and MemoryManager bindings. getDependencies reports all four
 * as direct dependencies. get passes their current values to the constructor in the order it
 * declares them, so attach must run before get.
 */
package pridanix.mirum.image;

import pridanix.mirum.content.MemoryManager;
import pridanix.mirum.utils.BitmapUtils;
import pridanix.mirum.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter
extends Binding<BitmapFactory>
implements Provider<BitmapFactory> {
	private Binding<BitmapPool> bitmapPool;
	private Binding<BitmapUtils> bitmapUtils;
	private Binding<FileUtils> fileUtils;
	private Binding<MemoryManager> memoryManager;

	public BitmapFactory$$InjectAdapter() {
		// Provides key and members key for the class; the true flag marks the binding as a
		// singleton, matching the class's @Singleton annotation.
		super("pridanix.mirum.image.BitmapFactory", "members/pridanix.mirum.image.BitmapFactory", true, BitmapFactory.class);
	}

	@Override
	public void attach(Linker linker) {
		fileUtils = (Binding<FileUtils>)linker.requestBinding("pridanix.mirum.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
		bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("pridanix.mirum.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
		bitmapPool = (Binding<BitmapPool>)linker.requestBinding("pridanix.mirum.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
		memoryManager = (Binding<MemoryManager>)linker.requestBinding("pridanix.mirum.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All four go into getBindings rather than injectMembersBindings because they are
		// constructor arguments, not injected fields.
		getBindings.add(fileUtils);
		getBindings.add(bitmapUtils);
		getBindings.add(bitmapPool);
		getBindings.add(memoryManager);
	}

	@Override
	public BitmapFactory get() {
		// Argument order must match the @Inject constructor: file utils, bitmap utils, pool,
		// memory manager.
		BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
		return result;
	}

}
