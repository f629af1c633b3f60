package com.quanevo

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

/**
 * Converts an amount between currencies with the rates shipped in assets/currency_rates.json
 * (one base currency; for each currency its rate and recent change), shows the popular
 * currencies' changes and lists every rate with search and favourites, which are kept in
 * currency_prefs.
 */
class CurrencyConverterActivity : AppCompatActivity() {

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var etAmount: EditText
    private lateinit var spinnerFrom: Spinner
    private lateinit var spinnerTo: Spinner
    private lateinit var btnSwap: View
    private lateinit var tvResult: TextView
    private lateinit var layoutPopular: LinearLayout
    private lateinit var tvRatesBase: TextView
    private lateinit var etSearch: EditText
    private lateinit var rvAllRates: RecyclerView

    private lateinit var prefs: SharedPreferences
    private lateinit var favoriteCurrencies: MutableSet<String>
    private lateinit var ratesAdapter: AllRatesAdapter

    private var baseCurrency = "USD"

    /**
     * Units of each currency for one unit of the base currency, in the file's order.
     */
    private val rates = LinkedHashMap<String, Double>()
    private val rateRows = mutableListOf<RateRowItem>()
    private val popularRates = mutableListOf<PopularRateData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_currency_converter)

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        favoriteCurrencies = HashSet(prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet())

        initViews()
        loadRates()
        setupSpinners()
        setupPopularStrip()
        setupRatesList()
        setupListeners()
        performConversion()
    }

    private fun initViews() {
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        etAmount = findViewById(R.id.et_amount)
        spinnerFrom = findViewById(R.id.spinner_from)
        spinnerTo = findViewById(R.id.spinner_to)
        btnSwap = findViewById(R.id.btn_swap)
        tvResult = findViewById(R.id.tv_result)
        layoutPopular = findViewById(R.id.layout_popular)
        tvRatesBase = findViewById(R.id.tv_rates_base)
        etSearch = findViewById(R.id.et_search)
        rvAllRates = findViewById(R.id.rv_all_rates)
    }

    private fun loadRates() {
        val json = JSONObject(assets.open(RATES_FILE).bufferedReader().use { it.readText() })
        baseCurrency = json.getString("base")
        val popular = json.getJSONArray("popular")
        val popularCodes = (0 until popular.length()).map { popular.getString(it) }
        val list = json.getJSONArray("rates")
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val code = item.getString("code")
            val name = item.getString("name")
            val rate = item.getDouble("rate")
            val change = item.getDouble("change")
            rates[code] = rate
            rateRows.add(RateRowItem(item.getString("flag"), code, name, rate))
            if (code in popularCodes) {
                popularRates.add(PopularRateData(code, name, change >= 0, abs(change)))
            }
        }
    }

    private fun setupSpinners() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, rates.keys.toList())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerFrom.adapter = adapter
        spinnerTo.adapter = adapter
        // From the base currency to the first popular one.
        spinnerFrom.setSelection(rates.keys.indexOf(baseCurrency).coerceAtLeast(0))
        spinnerTo.setSelection(rates.keys.indexOf(popularRates.firstOrNull()?.code).coerceAtLeast(0))
    }

    private fun setupPopularStrip() {
        val density = resources.displayMetrics.density
        for (item in popularRates) {
            val tv = TextView(this)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 0, (8 * density).toInt(), 0)
            tv.layoutParams = params
            tv.setPadding((14 * density).toInt(), (8 * density).toInt(), (14 * density).toInt(), (8 * density).toInt())
            tv.setBackgroundResource(R.drawable.bg_currency_capsule_button)
            val arrow = if (item.isUp) "▲" else "▼"
            tv.text = String.format(Locale.US, "%s  %s %.2f%%\n%s", item.code, arrow, item.percentage, item.name)
            tv.setTextColor(Color.parseColor(if (item.isUp) "#059669" else "#DC2626"))
            layoutPopular.addView(tv)
        }
    }

    private fun setupRatesList() {
        tvRatesBase.text = getString(R.string.currency_all_rates, baseCurrency)
        // Favourites come first; the rest keep the file's order.
        ratesAdapter = AllRatesAdapter(rateRows.sortedByDescending { it.code in favoriteCurrencies }, favoriteCurrencies) {
            prefs.edit().putStringSet(KEY_FAVORITES, HashSet(favoriteCurrencies)).apply()
        }
        rvAllRates.layoutManager = LinearLayoutManager(this)
        rvAllRates.adapter = ratesAdapter
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnSwap.setOnClickListener {
            val fromPos = spinnerFrom.selectedItemPosition
            spinnerFrom.setSelection(spinnerTo.selectedItemPosition)
            spinnerTo.setSelection(fromPos)
            performConversion()
        }

        etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                performConversion()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        val selectListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                performConversion()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerFrom.onItemSelectedListener = selectListener
        spinnerTo.onItemSelectedListener = selectListener

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                ratesAdapter.filter(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun performConversion() {
        val amount = etAmount.text.toString().trim().toDoubleOrNull()
        if (amount == null) {
            tvResult.text = getString(R.string.currency_enter_amount)
            return
        }
        val from = spinnerFrom.selectedItem?.toString() ?: baseCurrency
        val to = spinnerTo.selectedItem?.toString() ?: baseCurrency
        // Through the base currency: 100 EUR at 0.92 per USD is 108.70 USD.
        val converted = amount / (rates[from] ?: 1.0) * (rates[to] ?: 1.0)
        tvResult.text = String.format(Locale.US, "%,.2f %s = %,.2f %s", amount, from, converted, to)
    }

    companion object {
        private const val RATES_FILE = "currency_rates.json"
        private const val PREFS_NAME = "currency_prefs"
        private const val KEY_FAVORITES = "favorite_currencies"
    }
}
