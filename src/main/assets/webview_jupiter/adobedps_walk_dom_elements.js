// Defines _adobedps_canElementScroll(element, dx, dy), used by the event bridge: walks from the
// touched element up to the body and tells whether one of them scrolls its own content along a
// finger movement of (dx, dy). The page itself scrolling is judged by the viewer.
(function () {
    if (window._adobedps_canElementScroll) {
        return;
    }

    window._adobedps_canElementScroll = function (element, dx, dy) {
        var horizontal = Math.abs(dx) > Math.abs(dy);
        for (var el = element; el && el !== document.body && el !== document.documentElement; el = el.parentElement) {
            if (el.nodeType !== 1) {
                continue;
            }
            var style = window.getComputedStyle(el);
            var overflow = horizontal ? style.overflowX : style.overflowY;
            if (overflow !== 'auto' && overflow !== 'scroll') {
                continue;
            }
            // A finger moving left or up shows content further right or down.
            if (horizontal ? (dx < 0 ? el.scrollLeft + el.clientWidth < el.scrollWidth : el.scrollLeft > 0)
                    : (dy < 0 ? el.scrollTop + el.clientHeight < el.scrollHeight : el.scrollTop > 0)) {
                return true;
            }
        }
        return false;
    };
})();
