// Tells the app's MobileDevice bridge what a page holds; in a plain browser it does nothing.
function farmPage(screen, objects, actionOnLoad, animations) {
    if (!window.MobileDevice) return;
    MobileDevice.handlePageProcessingStart();
    MobileDevice.screenEntered(screen);
    MobileDevice.objectsFound(JSON.stringify({simple: objects, withId: []}));
    if (actionOnLoad) MobileDevice.handleActionOnLoad(actionOnLoad);
    if (animations) MobileDevice.animateObjects(JSON.stringify(animations));
    MobileDevice.handlePageProcessingEnd();
}

function farmAction(name) {
    if (window.MobileDevice) MobileDevice.actionExecuted(name);
    return false;
}

function farmDialog(dialog, id) {
    if (window.MobileDevice) MobileDevice.showDialog(encodeURIComponent(JSON.stringify(dialog)), id);
    return false;
}

function farmPopup(popup, id) {
    if (window.MobileDevice) MobileDevice.showPopup(encodeURIComponent(JSON.stringify(popup)), id);
    return false;
}
