cordova.define("cqm.device", function(require, exports, module) {
// JS API of the CQMDevice plug-in.
module.exports = {
    getDeviceInfo: function (success, error) {
        cordova.exec(success, error, "CQMDevice", "getDeviceInfo", []);
    }
};
});
