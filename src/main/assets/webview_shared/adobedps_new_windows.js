// Hands window.open() and links with target="_blank" to the viewer through
// _adobedps_native_overlay.openInNewWindow(href), which navigates, opens a browser or another app.
(function () {
    if (window._adobedps_new_windows) {
        return;
    }
    window._adobedps_new_windows = true;

    window.open = function (url) {
        if (url) {
            window._adobedps_native_overlay.openInNewWindow(new URL(url, document.baseURI).href);
        }
        return null;
    };

    document.addEventListener('click', function (e) {
        var link = e.target.closest ? e.target.closest('a[target="_blank"]') : null;
        if (link && link.href && !e.defaultPrevented) {
            e.preventDefault();
            window._adobedps_native_overlay.openInNewWindow(link.href);
        }
    }, false);
})();
