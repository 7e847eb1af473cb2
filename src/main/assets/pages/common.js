// Shared by every page: texts from the string resources (current language) and requests to the
// app's server at android.getReqUrl(key).
function t(name, param) {
    return param === undefined ? android.getString(name) : android.getString(name, String(param));
}

function account() {
    return JSON.parse(android.getAccountInfo());
}

// Fills every element that has data-t="stringName" with that string.
function fillTexts() {
    var list = document.querySelectorAll('[data-t]');
    for (var i = 0; i < list.length; i++) {
        var el = list[i];
        if (el.tagName == 'INPUT' || el.tagName == 'TEXTAREA') el.placeholder = t(el.getAttribute('data-t'));
        else el.textContent = t(el.getAttribute('data-t'));
    }
}

// Offline: says so and offers the wireless settings. Returns true when online.
function checkNet() {
    if (android.isNetworkAvailable()) return true;
    android.dialog('', t('common_offline'), 'android.openWirelessSetting()', '');
    return false;
}

// method GET sends params in the query, POST as a JSON body. ok(answer) on 2xx; fail(message)
// otherwise (the server's {message}, or the common text).
function request(method, key, params, ok, fail) {
    var url = android.getReqUrl(key);
    var body = null;
    params = params || {};
    if (method == 'GET') {
        var q = [];
        for (var k in params) q.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));
        if (q.length) url += '?' + q.join('&');
    } else {
        body = JSON.stringify(params);
    }
    var xhr = new XMLHttpRequest();
    xhr.open(method, url, true);
    xhr.setRequestHeader('Content-Type', 'application/json');
    xhr.onreadystatechange = function () {
        if (xhr.readyState != 4) return;
        var data = null;
        try { data = JSON.parse(xhr.responseText); } catch (e) { data = null; }
        if (xhr.status >= 200 && xhr.status < 300) {
            ok(data);
        } else {
            var msg = data && data.message ? data.message : t('common_request_failed');
            if (fail) fail(msg); else android.showToast(msg);
        }
    };
    xhr.send(body);
}

// Text safe to put into innerHTML.
function esc(s) {
    return String(s == null ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

// The element with that id.
function $(id) {
    return document.getElementById(id);
}

// A server answer as a list: the array itself, or its list, rows or data.
function asList(d) {
    if (Array.isArray(d)) return d;
    return (d && (d.list || d.rows || d.data)) || [];
}

// The scanned text and, for a URL's query part (a=b&c=d), each value in it.
function scanCodes(text) {
    var s = String(text == null ? '' : text).trim();
    var out = [s];
    var parts = s.split('&');
    for (var i = 0; i < parts.length; i++) {
        var k = parts[i].indexOf('=');
        if (k < 0) continue;
        var v = parts[i].substring(k + 1);
        try { v = decodeURIComponent(v); } catch (e) { }
        out.push(v.trim());
    }
    return out;
}

// The screen's message line (#msg).
function setMsg(s) { document.getElementById('msg').textContent = s; }

// The fields of extra (if any), then hrid and penum of the current account.
function accountParams(extra) {
    var a = account(), o = {};
    for (var k in extra) o[k] = extra[k];
    o.hrid = a.hrid;
    o.penum = a.penum;
    return o;
}

// A list screen's load, one at a time: offline, says so in #msg; else GET key with params()
// (called only then) and ok(list) with the answer as a list, or the server's message in #msg.
// Each way ends the pull-to-refresh, unless ownRefresh (the page ends it itself).
var loading = false;
function fetchList(key, params, ok, ownRefresh) {
    if (loading) return;
    if (!checkNet()) {
        setMsg(t('common_offline'));
        if (!ownRefresh) android.refreshComplete();
        return;
    }
    loading = true;
    setMsg(t('srv_loading'));
    function end() {
        loading = false;
        if (!ownRefresh) android.refreshComplete();
    }
    request('GET', key, params(), function (data) {
        ok(asList(data));
        end();
    }, function (msg) {
        setMsg(msg);
        end();
    });
}

// A form's POST: its button (id) is off until the answer. Then ok(answer), with the button on
// again unless keepOff (the screen is leaving); or, refused, the button on and the message alerted.
function postForm(btnId, key, params, ok, keepOff) {
    var btn = document.getElementById(btnId);
    btn.disabled = true;
    request('POST', key, params, function (data) {
        if (!keepOff) btn.disabled = false;
        ok(data);
    }, function (msg) {
        btn.disabled = false;
        android.alert(msg);
    });
}

// The overlay #mask (shown with that CSS display) of a screen whose Activity sends the back key
// to the page's closeMask() once api.setishow() was called; refresh is off while it shows.
var maskOpen = false;
function showMask(api, display) {
    document.getElementById('mask').style.display = display;
    maskOpen = true;
    api.setishow();
    android.setRefreshDisable();
}

// closeMask(): the flag in the Activity is only cleared by the back key, so after a tap closed
// the overlay this back key means "leave".
function maskBack(api) {
    if (!maskOpen) {
        api.goback();
        return;
    }
    maskOpen = false;
    document.getElementById('mask').style.display = 'none';
    android.setRefreshEnabled();
}

// NfcWriter and BLEBind: the offline locations of penum ({unfinishedList, finishedList}) on the
// bridge api, and a box (#box, shown instead of #main) to pick one, with a search (#search).
// item(r, finished) gives a row's HTML.
function locRows(list, item) {
    var h = '';
    for (var i = 0; i < list.length; i++) h += '<li>' + item(list[i]) + '</li>';
    return h || '<li>-</li>';
}

// Reads the locations and shows their count in #total.
function locLoad(api, penum) {
    var total = api.getLocTotal(penum);
    var data = JSON.parse(api.getLocList(penum));
    $('total').textContent = total > 0 ? t('loc_total', total) : t('loc_none');
    return data;
}

// GET key: the server's locations replace those on the phone, then done().
function locDownload(api, penum, key, done) {
    if (!checkNet()) return;
    request('GET', key, {penum: penum}, function (list) {
        list = list || [];
        api.updateLocList(penum, JSON.stringify(list));
        android.showToast(t('loc_downloaded', list.length));
        done();
    });
}

function locOpenBox(api) {
    $('main').hidden = true;
    $('box').hidden = false;
    api.setisshow(true);
}

function locHideBox(api) {
    $('search').value = '';
    api.setSearching(false);
    $('box').hidden = true;
    $('main').hidden = false;
    api.setisshow(false);
}

// Lists in #boxList the locations whose key(r) holds the search text, each a button to the
// page's pick(i); returns them.
function locSearch(api, data, key, item) {
    var q = $('search').value.toLowerCase();
    api.setSearching(q != '');
    var all = data.unfinishedList.concat(data.finishedList);
    var shown = [];
    var h = '';
    for (var i = 0; i < all.length; i++) {
        var r = all[i];
        if (q && key(r).toLowerCase().indexOf(q) < 0) continue;
        h += '<li><button onclick="pick(' + shown.length + ')">' + item(r, i >= data.unfinishedList.length) + '</button></li>';
        shown.push(r);
    }
    $('boxList').innerHTML = h || '<li>-</li>';
    return shown;
}

// The look of the screens with a top bar (.bar: back button, title, buttons), lists and a message
// line (.msg). It goes first in <head>: the page's own <style> adds to it and overrides it.
function barStyle() {
    document.head.insertAdjacentHTML('afterbegin', '<style>\n'
        + 'body { font-family: sans-serif; margin: 0; padding: 8px; font-size: 15px; }\n'
        + '.bar { display: flex; gap: 6px; align-items: center; flex-wrap: wrap; margin-bottom: 8px; }\n'
        + '.bar b { flex: 1; }\n'
        + 'ul { list-style: none; padding: 0; margin: 0; }\n'
        + 'li { border-bottom: 1px solid #ccc; padding: 8px 2px; }\n'
        + '.sub { color: #666; font-size: 13px; }\n'
        + '.msg { color: #666; padding: 8px 0; }\n'
        + '</style>');
}
