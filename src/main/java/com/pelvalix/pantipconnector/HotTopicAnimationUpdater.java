package com.pelvalix.pantipconnector;

/*** Animation update listener that moves the header and the ads container and shrinks the root view accordingly.
 */
class HotTopicAnimationUpdater implements b.d.a.H.b_2 {
    final HotTopic topic;
    HotTopicAnimationUpdater(HotTopic topic){
        this.topic = topic;
    }
    @Override
    public void a(b.d.a.H arg0) {
        // The full height is captured only on the first frame, so later frames subtract from the
        // original height, not from an already shrunk one.
        if(topic.rootHeight == 0){
            topic.rootHeight = topic.findViewById(R.id.root_view).getHeight();
        }
        float animFloatValue = (Float) arg0.p();
        b.d.c.a_2.a(topic.headerView, animFloatValue);
        b.d.c.a_2.a(topic.findViewById(R.id.ads_container), animFloatValue); // Ads for Sponsor
        // Example: a root of 1000 px and an animated value of 150 give a height of 850.
        topic.findViewById(R.id.root_view).getLayoutParams().height = topic.rootHeight - (int)animFloatValue;
    }
}
