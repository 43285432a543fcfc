// Stand-in for glide-plugin's AnimationDecoderOption (com.github.penfeizhou.animation.glide): the
// served 2.28.0 lacks DISABLE_ANIMATION_AVIF_DECODER, the only member this app uses.
package com.github.penfeizhou.animation.glide;

import com.bumptech.glide.load.Option;

public final class AnimationDecoderOption {
  public static final Option<Boolean> DISABLE_ANIMATION_AVIF_DECODER =
      Option.memory(
          "com.github.penfeizhou.animation.glide.AnimationDecoderOption.DISABLE_ANIMATION_AVIF_DECODER",
          false);

  private AnimationDecoderOption() {}
}
