cordova.define("cqm.context", function(require, exports, module) {
// JS API of the CQMContext plug-in.
function call(action, args, success, error) {
    cordova.exec(success, error, "CQMContext", action, args);
}

module.exports = {
    getInfo: function (success, error) {
        call("getInfo", [], success, error);
    },
    getEntity: function (entityName, entityType, forceGet, success, error) {
        call("getEntity", [entityName, entityType, !!forceGet], success, error);
    },
    getChildren: function (parentId, parentVersion, parentVisibilityHash, success, error) {
        call("getChildren", [parentId, parentVersion, parentVisibilityHash], success, error);
    },
    getNextPage: function (parentId, parentVersion, parentVisibilityHash, success, error) {
        call("getNextPage", [parentId, parentVersion, parentVisibilityHash], success, error);
    },
    getThumbnailImage: function (width, height, entityId, success, error) {
        call("getThumbnailImage", [width, height, entityId], success, error);
    },
    getBackgroundImage: function (width, height, entityId, success, error) {
        call("getBackgroundImage", [width, height, entityId], success, error);
    },
    getSocialSharingImage: function (width, height, entityId, success, error) {
        call("getSocialSharingImage", [width, height, entityId], success, error);
    },
    // entities: an array of [type, name] pairs.
    getEntitlementInfo: function (entities, success, error) {
        call("getEntitlementInfo", [entities], success, error);
    },
    getContentLocation: function (success, error) {
        call("getContentLocation", [], success, error);
    }
};
});
