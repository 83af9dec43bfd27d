// Stand-in for the IM SDK's picture entry of the input bar (io.rong.imkit.widget.provider.ImageInputProvider):
// picks a picture (ACTION_GET_CONTENT image/*) and sends it as an ImageMessage by its local address.
package io.rong.imkit.widget.provider;

import android.app.Activity;
import android.content.Intent;

import io.rong.imkit.RongContext;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.message.ImageMessage;

public class ImageInputProvider extends InputProvider.ExtendProvider {

    public ImageInputProvider(RongContext context) {
        super(context);
    }

    @Override
    public String getPluginTitle() {
        return "图片";
    }

    @Override
    public void onPluginClick(ConversationFragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(ConversationFragment fragment, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            fragment.send(new ImageMessage(data.getData(), null));
        }
    }
}
