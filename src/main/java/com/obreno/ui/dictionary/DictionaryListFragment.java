package com.obreno.ui.dictionary;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.web.StoreInternetManager;

/**
 * Фрагмент списка словарей
 */
public class DictionaryListFragment extends ListFragment {



    /**
     * Текущий вид слоя
     */
    private View rootView;

    /**
     * Создаем вид фрагмента и показываем блок промокода, если он есть
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate with attachToRoot false, because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_store, container, false);
        showPromo();
        return rootView;

    }

    /**
     * Shows the promo block of the last store fetch; StoreActivity calls it again after each one.
     */
    public void showPromo() {
        if (rootView == null) {
            return;
        }

        // Блок промокода со скидкой
        if (StoreInternetManager.getPromoCode() != null && !StoreInternetManager.getPromoCode().equals("")) {
            // The promo block is shown only for a non-null, non-empty code. The discount gets a
            // percent sign, so 15 shows as "15%".
            rootView.findViewById(R.id.promo_layout).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.promo_begin)).setText(getString(R.string.msg_promo_begin_text) + " ");
            ((TextView) rootView.findViewById(R.id.promo_code)).setText(StoreInternetManager.getPromoCode());
            ((TextView) rootView.findViewById(R.id.promo_middle))
                    .setText(" " + getString(R.string.msg_promo_middle_text) + " ");
            ((TextView) rootView.findViewById(R.id.promo_discount)).setText(StoreInternetManager.getDiscount() + "%");
        }
        else {
            // GONE rather than INVISIBLE, so the hidden block takes no space.
            rootView.findViewById(R.id.promo_layout).setVisibility(View.GONE);
        }
    }


    /**
     * Убираем вид
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drop the reference so a fragment kept on the back stack does not hold the destroyed view
        // tree.
        rootView = null;
    }

}
