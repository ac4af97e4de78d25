/*
 * Shows one row per DataUsage in a RecyclerView, with the category name and its txBytes count
 * formatted by UsageUtils.formatSize. The list comes from setCategories, which rebinds every row;
 * until then getItemCount reports zero. A null entry is skipped when binding.
 */
package app.usage.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelia.udxp.datatracker.R;
import com.evdelia.udxp.datatracker.apis.model.DataUsage;
import com.evdelia.udxp.datatracker.apis.utils.UsageUtils;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private List<DataUsage> categories;

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        DataUsage dataUsage = categories.get(position);
        if (dataUsage != null) {
            holder.categoryNameText.setText(dataUsage.getName());
            holder.usageText.setText(UsageUtils.formatSize(dataUsage.getTxBytes()) + "");
        }
    }

    /**
     * Keeps the caller's list reference, so later changes to that list appear only after another
     * notify call.
     */
    public void setCategories(List<DataUsage> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView usageText;
        private TextView categoryNameText;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            // The IDs tvData and tvCategoryName must exist in category_item, the layout inflated
            // in onCreateViewHolder.
            usageText = itemView.findViewById(R.id.tvData);
            categoryNameText = itemView.findViewById(R.id.tvCategoryName);
        }
    }
}
