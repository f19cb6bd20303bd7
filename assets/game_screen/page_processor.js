function() {
    if (window.MobileDevice) {
        MobileDevice.handlePageProcessingStart();
        MobileDevice.handlePageProcessingEnd();
    }
}
