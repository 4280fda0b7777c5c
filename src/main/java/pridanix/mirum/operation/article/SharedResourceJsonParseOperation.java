/*
 * Parses the shared resource's downloaded manifest.json and stores the resulting descriptor on the
 * SharedResource, which marks the parse step as done. It only runs when no manifest is stored yet.
 * It reads the file from the resource's root directory, where SharedResourceJsonDownloadOperation
 * saves it. The operation can be neither cancelled nor paused.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.articlemodel.parser.ManifestJsonReader;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.vo.ManifestJsonDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress> {

	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;

	private final SharedResource _sharedResource;

	public SharedResourceJsonParseOperation(SharedResource sharedResource, FileUtils fileUtils, StreamFactory streamFactory, ManifestJsonReader manifestJsonReader) {
		super(true);
		_isCancelable = false;
		_isPausable = false;
		_sharedResource = sharedResource;

		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
	}

	@Override
	public void doWork() throws Throwable {
		// Checking again here makes a repeated run a no-op when a manifest was stored after the
		// list's needsToPerformOperation check.
		if(_sharedResource.getManifestJson() == null) {
			String basePath = _sharedResource.getRoot().getAbsolutePath();
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);

			// The path must match the manifest.json name the JSON download operation writes.
			File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
			InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
			ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
			// The descriptor is stored with this operation's key and the operation itself. Its
			// non-null value is what SharedResourceDownloadOperationList tests to skip this step.
			_sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);

			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
		}
	}

	@Override
	public String getThreadDescription() {
		// Threads running this operation are described by the shared resource id.
		return _sharedResource.getId();
	}
}
