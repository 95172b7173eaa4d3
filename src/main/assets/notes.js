/*
 * Note highlights. A note covers `length` characters of the page's text from character offset
 * `start` (counted over document.body's text nodes). Its highlight is a link ubnote://?noteid=ID
 * with the element id "note-ID", so a tap opens the note and "#note-ID" finds it.
 */
function textNodes() {
    var nodes = [];
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    while (walker.nextNode()) {
        nodes.push(walker.currentNode);
    }
    return nodes;
}

function androidHighlight(id, start, length, color) {
    var from = parseInt(start, 10), to = from + length, pos = 0, first = true;
    var nodes = textNodes();
    for (var i = 0; i < nodes.length && pos < to; i++) {
        var node = nodes[i], len = node.nodeValue.length;
        var a = Math.max(from - pos, 0), b = Math.min(to - pos, len);
        pos += len;
        if (b <= a) {
            continue;
        }
        var part = node.splitText(a);
        part.splitText(b - a);
        var link = document.createElement("a");
        link.className = "ubnote";
        link.setAttribute("data-noteid", id);
        link.href = "ubnote://?noteid=" + id;
        link.style.backgroundColor = color;
        if (first) {
            link.id = "note-" + id;
            first = false;
        }
        part.parentNode.replaceChild(link, part);
        link.appendChild(part);
    }
}

function unwrap(link) {
    var parent = link.parentNode;
    while (link.firstChild) {
        parent.insertBefore(link.firstChild, link);
    }
    parent.removeChild(link);
    parent.normalize();
}

function androidUnHighlight(id) {
    var links = document.querySelectorAll("a.ubnote[data-noteid='" + id + "']");
    for (var i = 0; i < links.length; i++) {
        unwrap(links[i]);
    }
}

function androidChangeColor(id, color) {
    var links = document.querySelectorAll("a.ubnote[data-noteid='" + id + "']");
    for (var i = 0; i < links.length; i++) {
        links[i].style.backgroundColor = color;
    }
}

function unHighlightAllNotes() {
    var links = document.querySelectorAll("a.ubnote");
    for (var i = 0; i < links.length; i++) {
        unwrap(links[i]);
    }
}

/* notes: a JSON array of {id, start, length, color}, as NotesDB.getNotesByCode gives it. */
function listNotes(notes) {
    var list = JSON.parse(notes);
    for (var i = 0; i < list.length; i++) {
        androidHighlight(list[i].id, list[i].start, list[i].length, list[i].color);
    }
}
