cordova.define("cqm.application", function(require, exports, module) {
// JS API of the CQMApplication plug-in.
module.exports = {
    getApplicationInfo: function (success, error) {
        cordova.exec(success, error, "CQMApplication", "getApplicationInfo", []);
    },
    watchApplicationInfo: function (success, error) {
        cordova.exec(success, error, "CQMApplication", "watchApplicationInfo", []);
    }
};
});
