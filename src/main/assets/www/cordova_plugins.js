cordova.define('cordova/plugin_list', function(require, exports, module) {
module.exports = [
    {
        "id": "cqm.application",
        "file": "plugins/cqm/application.js",
        "pluginId": "cqm",
        "clobbers": ["cqm.application"]
    },
    {
        "id": "cqm.device",
        "file": "plugins/cqm/device.js",
        "pluginId": "cqm",
        "clobbers": ["cqm.device"]
    },
    {
        "id": "cqm.context",
        "file": "plugins/cqm/context.js",
        "pluginId": "cqm",
        "clobbers": ["cqm.context"]
    },
    {
        "id": "cqm.user",
        "file": "plugins/cqm/user.js",
        "pluginId": "cqm",
        "clobbers": ["cqm.user"]
    }
];
module.exports.metadata = {
    "cqm": "1.0.0"
};
});
