/*
 * Binds each AccountInfo to a row that shows a headshot loaded by Glide, the username, age and
 * about text, and opens ViewProfileActivity for the tapped user. The list is the one passed to the
 * constructor, and USERNAME is forwarded with each profile request.
 */
package com.ixbetor.ixbetor;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {

    Context mContext;
    ArrayList<AccountInfo> users;
    String USERNAME;

    public SearchResultsAdapter(Context context, ArrayList<AccountInfo> results, String userName) {
        mContext = context;
        users = results;
        USERNAME = userName;
    }

    @Override
    public SearchResultsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The image path is the server's uploads folder followed by "1-", the username and the
        // stored image type. Example: user ann with type ".jpg" gives "1-ann.jpg".
        Glide.with(mContext).asBitmap().load("http://www.api.example/ED/uploads/" + 1 + "-" + users.get(position).username + users.get(position).mainImagetype).into(holder.imageView);

        holder.user.setText(users.get(position).username);
        holder.age.setText(users.get(position).age);
        // The literal text "null" is shown as blank, and the else branch also clears text left
        // over from a recycled row.
        if (!users.get(position).about.equals("null")) {
            holder.about.setText(users.get(position).about);
        } else {
            holder.about.setText("");
        }

        // The listener keeps the position it was bound with and looks the user up again on each
        // tap.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedUser(users.get(position).username);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView user, age, about;
        RelativeLayout parentLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.headshotImageView);
            user = itemView.findViewById(R.id.targetUsername);
            age = itemView.findViewById(R.id.ageTextview);
            about = itemView.findViewById(R.id.userabout);
            parentLayout = itemView.findViewById(R.id.parentLayout);
        }
    }

    /**
     * Passes both the viewer's USERNAME and the tapped user as TARGETUSER.
     */
    void SelectedUser(String targetUser) {
        Intent intent = new Intent(mContext, ViewProfileActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("TARGETUSER", targetUser);
        mContext.startActivity(intent);
    }
}
