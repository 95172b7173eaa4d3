/* The selection, for notes, copying and searching; and a tap-and-hold event for jQuery. */
function selectionStart(range) {
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var pos = 0;
    while (walker.nextNode()) {
        if (walker.currentNode === range.startContainer) {
            return pos + range.startOffset;
        }
        pos += walker.currentNode.nodeValue.length;
    }
    return pos;
}

/* {start, length, text (at most max characters), html} of the selection. */
function getHTMLOfSelection(max) {
    var sel = window.getSelection();
    if (!sel || sel.rangeCount === 0) {
        return {start: "0", length: 0, text: "", html: ""};
    }
    var range = sel.getRangeAt(0);
    var div = document.createElement("div");
    div.appendChild(range.cloneContents());
    var text = sel.toString();
    return {start: String(selectionStart(range)), length: text.length,
            text: text.substring(0, max), html: div.innerHTML};
}

function getTextForCopying() {
    return window.getSelection().toString();
}

(function ($) {
    $.fn.taphold = function (handler) {
        return this.each(function () {
            var timer = null;
            $(this).on("touchstart mousedown", function (event) {
                timer = setTimeout(function () { handler(event); }, 750);
            }).on("touchend touchmove mouseup", function () {
                clearTimeout(timer);
            });
        });
    };
})(jQuery);
