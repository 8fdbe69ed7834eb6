/*
 * Builds the intro screen's entrance: five avatars pop to full scale one after another, then the
 * main image follows. The constructor finds the views under root, chains their animations into one
 * set and makes the privacy-policy text open a link. start() only plays the chain. The activity is
 * kept just to read the link string and launch the view intent.
 */
package com.apps.applockIND.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.apps.applockIND.R;
import com.apps.applockIND.ui.activity.WelcomeActivity;

public class IntroPage {

    WelcomeActivity activity;

    private final View root;

    private AnimatorSet animatorSet;

    public IntroPage(WelcomeActivity welcomeActivity, View root) {
        this.activity = welcomeActivity;
        this.root = root;
        initViews();
    }

    /**
     * With a single value, each ObjectAnimator reads the view's scale when it starts and animates
     * to 1.0, so the starting size comes from the layout.
     */
    private Animator createAvatarAnimator(View avatar) {
        AnimatorSet avatarSet = new AnimatorSet();
        avatarSet.setDuration(300);
        avatarSet.setInterpolator(new OvershootInterpolator());
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(avatar, "scaleX", 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(avatar, "scaleY", 1.0f);
        avatarSet.playTogether(scaleX, scaleY);
        return avatarSet;
    }

    private AnimatorSet createImageAnimator(View image) {
        AnimatorSet imageSet = new AnimatorSet();
        imageSet.setDuration(300);
        imageSet.setInterpolator(new OvershootInterpolator());
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(image, "scaleX", 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(image, "scaleY", 1.0f);
        imageSet.playTogether(scaleX, scaleY);
        return imageSet;
    }

    private void initViews() {
        View avatar1 = root.findViewById(R.id.avatar1);
        View avatar2 = root.findViewById(R.id.avatar2);
        View avatar3 = root.findViewById(R.id.avatar3);
        View avatar4 = root.findViewById(R.id.avatar4);
        View avatar5 = root.findViewById(R.id.avatar6);

        Animator avatar1Set = createAvatarAnimator(avatar1);
        Animator avatar2Set = createAvatarAnimator(avatar2);
        Animator avatar3Set = createAvatarAnimator(avatar3);
        Animator avatar4Set = createAvatarAnimator(avatar4);
        Animator avatar5Set = createAvatarAnimator(avatar5);

        AnimatorSet imageSet = createImageAnimator(root.findViewById(R.id.image_ss));

        this.animatorSet = new AnimatorSet();

        animatorSet.setStartDelay(500);
        // These after() links form one chain: avatar4, avatar3, avatar2, avatar1, the view behind
        // avatar5Set, then the image. At 300 ms each after the 500 ms delay, the image settles
        // 2300 ms after start(). Changing the order means editing the links, not reordering these
        // lines.
        animatorSet.play(avatar5Set).after(avatar1Set);
        animatorSet.play(avatar3Set).after(avatar4Set);
        animatorSet.play(avatar2Set).after(avatar3Set);
        animatorSet.play(avatar1Set).after(avatar2Set);
        animatorSet.play(imageSet).after(avatar5Set);

        View privacyPolicy = root.findViewById(R.id.tvPrivacyPolicy);

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The string resource is parsed as the URI, and ACTION_VIEW lets the
                        // system choose the app. startActivity throws if no app can handle it.
                        Intent browse = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(activity.getResources().getString(R.string.privacy_policy)));
                        activity.startActivity(browse);
                    }
                }
        );

    }

    public void start() {
        animatorSet.start();
    }


}
