// Stand-in for the IM SDK's camera entry of the input bar (io.rong.imkit.widget.provider.CameraInputProvider):
// takes a picture (ACTION_IMAGE_CAPTURE, the small picture of the answer), keeps it in the cache folder and sends it
// as an ImageMessage by its local address.
package io.rong.imkit.widget.provider;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.rong.imkit.RongContext;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.message.ImageMessage;

public class CameraInputProvider extends InputProvider.ExtendProvider {

    public CameraInputProvider(RongContext context) {
        super(context);
    }

    @Override
    public String getPluginTitle() {
        return "拍照";
    }

    @Override
    public void onPluginClick(ConversationFragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }

    @Override
    public void onActivityResult(ConversationFragment fragment, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || !(data.getParcelableExtra("data") instanceof Bitmap)) {
            return;
        }
        Bitmap bitmap = data.getParcelableExtra("data");
        File file = new File(fragment.getActivity().getCacheDir(), "rc_camera_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(fragment.getActivity(), "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        fragment.send(new ImageMessage(Uri.fromFile(file), null));
    }
}
