/*
 * Launches the system SMS sender for links that fully match the sms: pattern and returns true,
 * marking them handled; any other URL is left alone and returns false.
 */
package com.talrotra.lib.ui.explorer;

import android.content.Context;
import android.webkit.WebView;

import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.delegate.Func2Bool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SmsUrlsProcessor implements Func2Bool<WebView,String> {

  private static final Pattern PATTERN = Pattern.compile("sms:\\+?(\\d+)\\?body=(.+)");
  
  private static final int GROUP_PHONE_NUMBER=1, GROUP_MESSAGE_BODY=2;

  private final Context context;

  SmsUrlsProcessor(final Context context) {
    this.context = context;
  }

  @Override
  public boolean invoke(final WebView webView, final String urlString) {
    final Matcher urlMatcher = PATTERN.matcher(urlString);
    // matches() needs the whole string to fit: "sms:+123?body=hi" gives number "123", with the
    // plus dropped, and body "hi", while "sms:123" with no body fails.
    final boolean accepted = urlMatcher.matches();

    if(accepted) {
      final String phoneNumber = urlMatcher.group(GROUP_PHONE_NUMBER);
      final String messageBody = urlMatcher.group(GROUP_MESSAGE_BODY);

      AndroidSystemUtils.launchSmsSend(context, phoneNumber, messageBody);
    }

    return accepted;
  }

}
