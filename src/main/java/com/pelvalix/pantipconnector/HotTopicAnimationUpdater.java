package com.pelvalix.pantipconnector;

/*** Animation update listener that moves the header and the ads container and shrinks the root view accordingly.
 */
class HotTopicAnimationUpdater implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final HotTopic topic;
    HotTopicAnimationUpdater(HotTopic topic){
        this.topic = topic;
    }
    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator arg0) {
        // The full height is captured only on the first frame, so later frames subtract from the
        // original height, not from an already shrunk one.
        if(topic.scrollPosition == 0){
            topic.scrollPosition = topic.findViewById(R.id.root_view).getHeight();
        }
        float animFloatValue = (Float) arg0.getAnimatedValue();
        com.nineoldandroids.view.ViewHelper.setTranslationY(topic.toolbar, animFloatValue);
        com.nineoldandroids.view.ViewHelper.setTranslationY(topic.findViewById(R.id.ads_container), animFloatValue); // Ads for Sponsor
        // Example: a root of 1000 px and an animated value of 150 give a height of 850.
        topic.findViewById(R.id.root_view).getLayoutParams().height = topic.scrollPosition - (int)animFloatValue;
        topic.findViewById(R.id.root_view).requestLayout();
    }
}
