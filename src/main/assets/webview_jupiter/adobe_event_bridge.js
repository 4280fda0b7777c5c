// Reports the page's touch events to the viewer through
// _adobedps_native_overlay.jsEvent(type, x, y, rawX, rawY, consumed), where x and y are the page's
// scroll offsets and rawX and rawY the finger's movement since touchstart (the viewer checks these
// to tell whether the page can scroll that way), and consumed tells that the page handled the
// event itself: it called preventDefault, or an element under the finger scrolls that way.
(function () {
    if (window._adobedps_event_bridge) {
        return;
    }
    window._adobedps_event_bridge = true;

    var startX = 0;
    var startY = 0;

    function report(e) {
        var touch = e.changedTouches[0];
        if (e.type === 'touchstart') {
            startX = touch.screenX;
            startY = touch.screenY;
        }
        var dx = Math.round(touch.screenX - startX);
        var dy = Math.round(touch.screenY - startY);
        var consumed = e.defaultPrevented || (e.type === 'touchmove' &&
                !!window._adobedps_canElementScroll && window._adobedps_canElementScroll(e.target, dx, dy));

        window._adobedps_native_overlay.jsEvent(e.type, Math.round(window.scrollX),
                Math.round(window.scrollY), dx, dy, consumed);
    }

    // Listening on window lets the page's own handlers run first.
    ['touchstart', 'touchmove', 'touchend', 'touchcancel'].forEach(function (type) {
        window.addEventListener(type, report, false);
    });
})();
