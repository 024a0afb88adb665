/*
 * Binds a mutable list of file items to RecyclerView rows inflated from item_file. The adapter
 * reads items by position and by size directly, so whoever changes the list must notify the
 * adapter.
 */
package app.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsarel.bundle.R
import com.evsarel.bundle.model.FileItem

/**
 * Scan result rows: name, size, date and, where one was read, the app icon. A tap hands the row's
 * item to onClick.
 */
class FileAdapter(val items: MutableList<FileItem>, private val onClick: (FileItem) -> Unit) :
    RecyclerView.Adapter<FileAdapter.ViewHolder>() {

    /**
     * Looks up the four views once per inflated row, so binding doesn't search the view tree.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.imageView)
        val name: TextView = view.findViewById(R.id.fileNameTextView)
        val size: TextView = view.findViewById(R.id.fileSizeTextView)
        val date: TextView = view.findViewById(R.id.dateTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.size.text = item.formattedSizeInMb
        holder.date.text = item.lastModifiedFormattedDate
        // Rows are recycled, so each bind sets visibility again; a null drawable hides the icon
        // and clears any bitmap left from an earlier item.
        holder.icon.visibility = if (item.drawable != null) View.VISIBLE else View.GONE
        holder.icon.setImageBitmap(item.drawable)
        // The listener captures this bind's item, so a recycled row reports its current item.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
