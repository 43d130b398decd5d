// Fills each deferred RMsis macro placeholder of the page with its content from the plug-in's REST resource.
(function () {
    function fill(placeholder, data) {
        var element = document.createElement('div');
        if (data.error) {
            element.className = 'rmsis-error';
            element.textContent = placeholder.getAttribute('data-error-prefix') + ': ' + data.error;
        } else if (data.cre_url) {
            element.innerHTML = '<a class="rmsis-authorise">Authorise access to RMsis</a> to see this content.';
            element.firstChild.href = data.cre_url;
        } else {
            element.innerHTML = data.result || '';
        }
        placeholder.parentNode.replaceChild(element, placeholder);
    }

    function load(placeholder) {
        var meta = document.querySelector('meta[name="ajs-context-path"]');
        var url = (meta ? meta.getAttribute('content') : '') + '/rest/rmsis/1.0/lazy/' +
            placeholder.getAttribute('data-type') + '?uuid=' + encodeURIComponent(placeholder.getAttribute('data-uuid'));
        var request = new XMLHttpRequest();
        request.open('GET', url);
        request.setRequestHeader('Accept', 'application/json');
        request.onload = function () {
            var data;
            try {
                data = JSON.parse(request.responseText);
            } catch (e) {
                data = null;
            }
            fill(placeholder, request.status === 200 && data ? data : {error: 'Request failed with status ' + request.status});
        };
        request.onerror = function () {
            fill(placeholder, {error: 'Request failed'});
        };
        request.send();
    }

    document.addEventListener('DOMContentLoaded', function () {
        var placeholders = document.querySelectorAll('.rmsis-lazy');
        for (var i = 0; i < placeholders.length; i++) {
            load(placeholders[i]);
        }
    });
})();
