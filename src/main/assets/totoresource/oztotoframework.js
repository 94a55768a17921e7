/*
 * oztotoframework.js: the page half of the _toto_interface_ bridge. It creates the page's runtime,
 * binds page objects to the native objects of oz.toto.framework.js and carries their calls and
 * events. Evaluating it a second time in the same page does nothing.
 */
(function (window) {
    if (window.OZTotoFramework !== undefined) return;
    window.OZTotoFramework = null;
    var bridge = window._toto_interface_;
    if (!bridge) return;
    var answer = bridge.exec(0, "init", JSON.stringify({location: window.location.href, version: "2.0.0.3"}));
    if (answer === "undefined" || answer === undefined || answer === null) return;
    var runtimeId = parseInt(answer, 10);
    var lastObjectId = 0;
    var lastCallbackId = 0;

    function exec(category, arg) {
        return bridge.exec(runtimeId, category, JSON.stringify(arg));
    }

    // Answers are "undefined", a quoted string, "(json)", an array, a number or a boolean.
    function toValue(text) {
        if (text === undefined || text === null || text === "undefined" || text === "") return undefined;
        try {
            return eval(text);
        } catch (e) {
            return undefined;
        }
    }

    function OZTotoFramework() {}
    OZTotoFramework.__ref__ = {};
    OZTotoFramework.runtimeId = runtimeId;
    // Page callbacks by name: the named events of the native objects, and the ids that stand for
    // a function passed to a native method.
    OZTotoFramework.callbacks = {};
    OZTotoFramework.prototype.__dispatchCallback__ = function (name, data) {
        var callback = OZTotoFramework.callbacks[name];
        if (/^__callback__\d+$/.test(name)) delete OZTotoFramework.callbacks[name];
        if (typeof callback === "function") return callback(data);
    };

    function OZTotoObject(className, id) {
        this.__class__ = className;
        this.__id__ = id;
        this.__listeners__ = {};
        OZTotoFramework.__ref__[id] = this;
    }
    OZTotoObject.prototype.__call__ = function (name, args) {
        var list = [];
        for (var i = 0; i < args.length; i++) {
            var arg = args[i];
            if (typeof arg === "function") {
                var callbackId = "__callback__" + (++lastCallbackId);
                OZTotoFramework.callbacks[callbackId] = arg;
                arg = callbackId;
            } else if (arg instanceof OZTotoObject) {
                arg = arg.__id__;
            }
            list.push(arg === undefined ? null : arg);
        }
        return toValue(exec("call", {__class__: this.__class__, __id__: this.__id__, __name__: name, __args__: list}));
    };
    OZTotoObject.prototype.addEventListener = function (name, listener) {
        (this.__listeners__[name] = this.__listeners__[name] || []).push(listener);
    };
    OZTotoObject.prototype.removeEventListener = function (name, listener) {
        var list = this.__listeners__[name] || [];
        var index = list.indexOf(listener);
        if (index >= 0) list.splice(index, 1);
        if (typeof listener === "number") exec("event.remove", {handler: listener});
    };
    // A number stands for a native handler, whose answer is merged into the event.
    OZTotoObject.prototype.dispatchEvent = function (name, data) {
        var event = {};
        for (var key in data) event[key] = data[key];
        event.__eventName__ = name;
        var list = (this.__listeners__[name] || []).slice();
        for (var i = 0; i < list.length; i++) {
            if (typeof list[i] === "number") {
                var result = toValue(exec("event.callback", {handler: list[i], event: event}));
                for (var k in result) event[k] = result[k];
            } else {
                list[i].call(this, event);
            }
        }
        exec("setLastEvent", {event: event});
        return event;
    };

    // The native classes of oz.toto.framework.js and the methods a page calls on them.
    var classes = {
        OZTotoDevice: "getOSName getOSVersion getModelName getUUID getDeviceName getManufacturer getBrand",
        OZTotoUtil: "trace alert confirm getPhoneNumber callService messageService",
        OZTotoStorage: "get put putHTTP data getFilePath remove contains listCategories listKeys containsCategory removeCategory",
        OZTotoSecStorage: "get put putHTTP data getFilePath remove contains listCategories listKeys containsCategory removeCategory",
        OZTotoStorageData: "get size append",
        OZExportData: "size data",
        OZTotoSpeach: "setOption speak startListening stop",
        OZViewer: "createViewer setVisible isVisible isValid getExportPath getExportData removeExportData Dispose CreateReport NewReport ReBind GetInformation Script ScriptEx setHelpURL",
        OZViewerDocument: "SetChartStyle PingOZServer GetGlobal SetGlobal GetTitle GetPaperWidth GetPaperHeight TriggerExternalEvent TriggerExternalEventByDocIndex TriggerLocationUpdated TriggerLocationUpdatedByDocIndex",
        OZPDFViewer: "createViewer setVisible isVisible Dispose",
        OZEFormComponent: "create script setVisible isVisible Dispose",
        OZTotoNavigator: ""
    };

    function defineClass(className, methods) {
        // Arguments given to the constructor go to the native __init__.
        var constructor = function () {
            OZTotoObject.call(this, className, ++lastObjectId);
            exec("bind", {__class__: className, __id__: this.__id__});
            if (arguments.length > 0) this.__call__("__init__", arguments);
        };
        constructor.prototype = Object.create(OZTotoObject.prototype);
        constructor.prototype.constructor = constructor;
        methods.split(" ").forEach(function (name) {
            if (name) constructor.prototype[name] = function () { return this.__call__(name, arguments); };
        });
        window[className] = constructor;
    }
    for (var className in classes) defineClass(className, classes[className]);

    // Object 0 is the native runtime's own OZTotoFramework, whose events (onPageLoaded) reach
    // the listeners added here.
    var frameworkObject = new OZTotoObject("OZTotoFramework", 0);
    OZTotoFramework.addEventListener = function (name, listener) {
        frameworkObject.addEventListener(name, listener);
    };
    OZTotoFramework.removeEventListener = function (name, listener) {
        frameworkObject.removeEventListener(name, listener);
    };
    window.OZTotoFramework = OZTotoFramework;
    OZTotoFramework.navigator = new window.OZTotoNavigator();
    OZTotoFramework.storage = new window.OZTotoStorage();
    OZTotoFramework.secStorage = new window.OZTotoSecStorage();

    function pageLoaded() {
        exec("pageLoaded", {});
    }
    if (window.document.readyState === "complete") pageLoaded();
    else window.addEventListener("load", pageLoaded);
    window.addEventListener("pagehide", function () {
        exec("pageUnload", {});
    });
})(window);
