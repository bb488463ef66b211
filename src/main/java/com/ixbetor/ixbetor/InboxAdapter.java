/*
 * Binds the inbox's message list to RecyclerView rows. Each row shows the sender's avatar, loaded
 * with Glide from an uploads URL built from the sender's name, along with the time, sender and
 * text. Tapping the text opens ComposeActivity to reply, tapping the avatar opens
 * ViewProfileActivity for the sender, and tapping the trash icon starts a DeleteMessageAction
 * thread. On server success that thread removes the message from the list on the UI thread and
 * refreshes the rows; the list is the object the activity built, so the removal shows there too.
 */
package com.ixbetor.ixbetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder>{

    Context mContext;
    ArrayList<Message> messages;
    String USERNAME;


    /**
     * The context has to be an Activity, because DeleteMessageAction casts it to call
     * runOnUiThread.
     */
    public InboxAdapter(Context context, ArrayList<Message> messageList, String username){
        mContext = context;
        messages = messageList;
        USERNAME = username;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
//load the sender's avatar image (file name ends in the sender's login name); each other type is tried when the one before fails
            if(Glide.with(mContext)
                    .asBitmap()
                    .load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".jpg") != null){
                // For sender ann the first request is .../uploads/1-ann.jpg, with 1-ann.jpeg, then
                // .png, .bmp and .tif as fallbacks. Each nested error request starts only if the
                // one it is attached to fails, and into() replaces any image a recycled row was
                // still loading or showing.
                Glide.with(mContext)
                        .asBitmap()
                        .load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".jpg")
                        .error(Glide.with(mContext).asBitmap().load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".jpeg")
                        .error(Glide.with(mContext).asBitmap().load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".png")
                        .error(Glide.with(mContext).asBitmap().load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".bmp")
                        .error(Glide.with(mContext).asBitmap().load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".tif")))))
                        .into(holder.inboxImage);
            }
            else if(Glide.with(mContext)
                    .asBitmap()
                    .load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".jpeg") != null) {
                Glide.with(mContext)
                        .asBitmap()
                        .load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".jpeg")
                        .into(holder.inboxImage);
            }
            else if(Glide.with(mContext)
                    .asBitmap()
                    .load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".png") != null) {
                Glide.with(mContext)
                        .asBitmap()
                        .load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".png")
                        .into(holder.inboxImage);
            }
            else if(Glide.with(mContext)
                    .asBitmap()
                    .load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".bmp") != null) {
                Glide.with(mContext)
                        .asBitmap()
                        .load("http://www.servr.example/ED/uploads/1-"+ messages.get(position).originator + ".bmp")
                        .into(holder.inboxImage);
            }
            else if(Glide.with(mContext)
                    .asBitmap()
                    .load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".tif") != null) {
                Glide.with(mContext)
                        .asBitmap()
                        .load("http://www.server.example/ED/uploads/1-"+ messages.get(position).originator + ".tif")
                        .into(holder.inboxImage);
            }

        }catch(Exception e1){
            e1.getMessage();
        }
        // Holders are reused for other positions, so every text field is set on every bind to
        // avoid showing another message's content.
        holder.time.setText(messages.get(position).date_time);
        holder.origin.setText(messages.get(position).originator);
        holder.messageText.setText(messages.get(position).messageText);
        holder.messageText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ComposeActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                // The reply goes to the name shown in the row's sender field, which was just set
                // from this position's originator.
                intent.putExtra("RECIPIENT", holder.origin.getText().toString());
                mContext.startActivity(intent);
            }
        });
        holder.inboxImage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ViewProfileActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("TARGETUSER", messages.get(position).originator);
                mContext.startActivity(intent);
            }
        });
        holder.trashIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The position is the one captured at this bind; a deletion calls
                // notifyDataSetChanged, which rebinds the rows so their listeners get current
                // positions.
                new DeleteMessageAction(messages.get(position).id).start();
            }
        });
    }

    /**
     * Runs the delete request on its own thread, because network calls are not allowed on the main
     * thread. The form-encoded body is messageId=<id>, and the reply is read to completion before
     * the UI is updated.
     */
    class DeleteMessageAction extends Thread {
        String messageId;

        public DeleteMessageAction(String aMessageId) {
            messageId = aMessageId;
        }

        @Override
        public void run() {
            try {
                OutputStream OS;
                URL url = new URL("http://server.example/ED/delete_inbox_message.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OS = conn.getOutputStream();

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                String post_data = URLEncoder.encode("messageId", "UTF-8") + "=" + URLEncoder.encode(messageId, "UTF-8");

                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();

                InputStream is = conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                String line = "";
                String result = "";
                while ((line = rd.readLine()) != null) {
                    if(line.equals(null))
                        continue;
                    result += line;
                }
                rd.close();
                is.close();
                conn.disconnect();

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Matching by id, not by the tapped position, removes the right message
                        // even if the list shifted while the request was running. Only the first
                        // match is removed, and if none matches the list is left as it is while
                        // the toast still shows.
                        for (int i = 0; i < messages.size(); i++) {
                            if (messages.get(i).id.equals(messageId)) {
                                messages.remove(i);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                        Toast.makeText(mContext, "Messages deleted", Toast.LENGTH_SHORT).show();
                    }
                });
            }catch(Exception e2){
                e2.getMessage();
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "Error deleting message", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so a removal shrinks the visible rows once
        // notifyDataSetChanged runs.
        return messages.size();
    }

    /**
     * Holds the row's views so each bind sets them directly instead of looking them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView time;
        TextView origin;
        TextView messageText;
        ImageView trashIcon;
        ImageView inboxImage;

        public ViewHolder(View view){
            super(view);
            time = view.findViewById(R.id.inboxItemDateTime);
            origin = view.findViewById(R.id.inboxItemOriginator);
            messageText = view.findViewById(R.id.inboxMessage);
            trashIcon = view.findViewById(R.id.deleteInboxMessageButton);
            inboxImage = view.findViewById(R.id.inboxImage);
        }
    }
}
