// The topic page's own functions: Display calls them by name through javascript: URLs, and the
// page's links and taps reach Display's DisplayWebViewClient as pantip.com URLs.

function scroll_animate_to(el) {
    if (typeof el === 'string') el = document.getElementById(el);
    if (el && el.scrollIntoView) el.scrollIntoView();
}

function scroll_animate_to_top() {
    window.scrollTo(0, 0);
}

function scroll_animate_to_bottom() {
    window.scrollTo(0, document.body.scrollHeight);
}

// topic_bookmark is "commentN" or "commentN-M"; the comment's element id is commentN or commentN_M.
function scroll_animate_to_bookmark() {
    scroll_animate_to(topic_bookmark.replace('-', '_'));
}

// Marks id ("commentN[-M]") as the topic's bookmark, the earlier one back to an empty marker.
function set_bookmark(id) {
    var old = document.getElementById('bookmark' + topic_bookmark.replace('comment', ''));
    if (old) {
        old.src = old.src.replace('Bookmark-Red', 'Bookmark-Add');
        old.className = 'img-bookmark';
    }
    topic_bookmark = id;
    var img = document.getElementById('bookmark' + id.replace('comment', ''));
    if (img) {
        img.src = img.src.replace('Bookmark-Add', 'Bookmark-Red');
        img.className = 'img-bookmark opacity1';
    }
}

// The bookmark marker of a comment: a tap on the current bookmark removes it, on another sets it.
function bookmark(img, id, opacity) {
    if (topic_bookmark === id) {
        img.src = img.src.replace('Bookmark-Red', 'Bookmark-Add');
        img.className = 'img-bookmark';
        img.style.opacity = opacity;
        topic_bookmark = '';
        location.href = 'https://pantip.com/bookmark_remove?' + id;
    } else {
        set_bookmark(id);
        location.href = 'https://pantip.com/bookmark?' + id;
    }
}

// Puts html in place of the element (the previous/more buttons of the sub-comments).
function inject(id, html) {
    var el = document.getElementById(id);
    if (el) el.outerHTML = html;
}

function inject_vote(id, html) {
    var el = document.getElementById(id);
    if (el) el.innerHTML = html;
}

// The emotion box is found by its class (emoID) and shown.
function inject_emo(cls, html) {
    var list = document.getElementsByClassName(cls);
    for (var i = 0; i < list.length; i++) {
        list[i].innerHTML = html;
        list[i].className = list[i].className.replace('hidden', '');
    }
}

function inject_href(id, from, to) {
    var el = document.getElementById(id);
    if (el) el.setAttribute('href', el.getAttribute('href').replace(from, to));
}

function inject_src(id, from, to) {
    var el = document.getElementById(id);
    if (el) el.src = el.src.replace(from, to);
}

function has_class(el, name) {
    return (' ' + el.className + ' ').indexOf(' ' + name + ' ') >= 0;
}

// Taps on the page's elements that have no link of their own.
document.addEventListener('click', function (e) {
    for (var el = e.target; el && el.getAttribute; el = el.parentNode) {
        if (has_class(el, 'load_more')) {
            location.href = 'https://pantip.com/forum/topic/render_replys?' + el.getAttribute('src');
        } else if (has_class(el, 'show_reply_btn')) {
            el.style.display = 'none';
            el.nextElementSibling.style.display = 'block';
        } else if (has_class(el, 'author') || (has_class(el, 'profile') && e.target.id === 'username')) {
            location.href = 'https://pantip.com/profile/' + el.id + '?facebook_url=' + encodeURIComponent(el.getAttribute('facebook_url') || '')
                + '&facebook_name=' + encodeURIComponent(el.getAttribute('facebook_name') || '');
        } else if (has_class(el, 'table_author')) {
            var buttons = el.nextElementSibling;
            buttons.style.display = buttons.style.display === 'none' ? 'block' : 'none';
        } else if (has_class(el, 'comment_no')) {
            Android.comment_no(el.parentNode.id);
        } else if (has_class(el, 'spoil-btn')) {
            var hidden = el.nextElementSibling;
            hidden.style.display = hidden.style.display === 'none' ? 'inline' : 'none';
        } else if (has_class(el, 'img-in-post')) {
            location.href = el.src;
        } else {
            continue;
        }
        e.preventDefault();
        return;
    }
});
