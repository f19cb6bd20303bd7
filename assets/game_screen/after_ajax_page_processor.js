function() {
    if (window.MobileDevice) {
        MobileDevice.handleAfterAjaxProcessingStart();
        MobileDevice.handleAfterAjaxProcessingEnd();
    }
}
