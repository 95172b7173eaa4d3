/* Note anchors: a page opened at "#note-ID" scrolls to that note's highlight (see notes.js). */
function pageScrollListener() {
    var name = window.location.hash ? window.location.hash.substring(1) : "";
    var el = name ? document.getElementById(name) : null;
    if (el) {
        el.scrollIntoView();
    }
}
