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
