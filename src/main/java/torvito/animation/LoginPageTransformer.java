/*
 * Applies a parallax effect to the pages of a login ViewPager. The pager calls transformPage for
 * each visible page as it scrolls, and the method moves inner views at different speeds depending
 * on the page's Integer tag. The redirect login button is found once in the constructor from the
 * root view and shared by all pages. applyPoliceMode hides that button.
 */
package torvito.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.moolocker.R;

public class LoginPageTransformer implements ViewPager.PageTransformer {

  private final View redirectLoginButton;

  public LoginPageTransformer(View rootView) {
    redirectLoginButton = rootView.findViewById(R.id.redirect_login_button);
  }

  public void applyPoliceMode() {
    if (redirectLoginButton != null) {
      redirectLoginButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void transformPage(View view, float position) {
    int pageWidth = view.getWidth();
    // Every page view must carry an Integer tag. Tag 2 animates the referral, submit and
    // redirect-button views, tag 0 resets the redirect button, and any other tag animates the
    // message view.
    int pageId = (Integer) view.getTag();

    if (position < -1) {
      // This page is way off-screen to the left.
      view.setAlpha(1);
    } else if (position <= 1) { // a page is visible

      // pageWidth / 2 is integer division. For example, with width 1080 and position 0.5, the
      // container moves -270 and the main image moves 810 (1.5 × width).
      view.findViewById(R.id.container).setTranslationX(-position * (pageWidth / 2));
      View mainImage = view.findViewById(R.id.main_image);
      float mainImageTrans = (float) (position * (1.5 * pageWidth));
      mainImage.setTranslationX(mainImageTrans);
      if (pageId == 2) {
        // animate signup/referral layout
        View referralLayout = view.findViewById(R.id.referral_layout);
        if (referralLayout.getVisibility() == View.VISIBLE) {
          referralLayout.setTranslationX(mainImageTrans);
        }

        // animate the submit button
        View submitButtonContainer = view.findViewById(R.id.sub_btn_container);
        double coeff = 1.3;
        // A 1.3 factor makes the button lag the 1.5 factor image. With width 1080 and position 0.5
        // this gives 702.
        float translationValue = (float) (position * (pageWidth * coeff));
        submitButtonContainer.setTranslationX(translationValue);

        //Animate the redirectLoginButton
        redirectLoginButton.setTranslationY((1 - position) * (view.getHeight() / 4));
      } else if (pageId == 0) {
        // On page 2 the redirect button drops by (1 - position) × height/4, which is a quarter of
        // the height at position 0 and none at position 1. Page 0 puts it back to 0. transformPage
        // uses the button without a null check, so the root view must contain it.
        redirectLoginButton.setTranslationY(0);
      } else {
        // Animate message
        View msg = view.findViewById(common.R.id.message);
        double coeff = 1.3;
        float translationValue = (float) (position * (pageWidth * coeff));
        msg.setTranslationX(translationValue);
      }
    } else {
      // This page is way off-screen to the right.
      view.setAlpha(1);
    }
  }
}
