cordova.define("cqm.user", function(require, exports, module) {
// JS API of the CQMUser plug-in.
function call(action, args, success, error) {
    cordova.exec(success, error, "CQMUser", action, args);
}

module.exports = {
    getUserInfo: function (success, error) {
        call("getUserInfo", [], success, error);
    },
    watchUserInfo: function (success, error) {
        call("watchUserInfo", [], success, error);
    },
    launchSignInUX: function (success, error) {
        call("launchSignInUX", [], success, error);
    },
    signOut: function (success, error) {
        call("signOut", [], success, error);
    },
    refreshSignIn: function (success, error) {
        call("refreshSignIn", [], success, error);
    },
    setAuthToken: function (token, success, error) {
        call("setAuthToken", [token], success, error);
    }
};
});
