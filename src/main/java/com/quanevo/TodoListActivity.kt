/*
 * Shows a persisted to-do list: tasks live in one mutable list that is loaded from
 * SharedPreferences as JSON, handed to a RecyclerView adapter and rewritten in full after each
 * change. onCreate must load the list before it builds the adapter, because loadTasks replaces the
 * list reference and the adapter keeps whichever list it was given. Row clicks flow from the inner
 * adapter back to the activity through position callbacks, which change the list, notify the
 * adapter, save and refresh the counters. Add and edit use small AlertDialogs holding an EditText,
 * and clear-completed asks for confirmation first.
 */
package com.quanevo

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class TodoListActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnClearCompleted: ImageButton
    private lateinit var rvTasks: RecyclerView
    private lateinit var fabAddTask: FloatingActionButton
    private lateinit var layoutEmpty: View
    private lateinit var tvTaskCount: TextView
    private lateinit var tvCompletedCount: TextView

    private lateinit var adapter: TodoAdapter
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()
    /**
     * The adapter reads this list through the same reference, and only loadTasks reassigns it,
     * before the adapter exists.
     */
    private var tasks = mutableListOf<TodoTask>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeImmersive()
        setContentView(R.layout.activity_todo_list)

        // This private preference file holds the whole task list as one JSON string under a single
        // key.
        prefs = getSharedPreferences("todo_prefs", MODE_PRIVATE)

        initViews()
        loadTasks()
        // This call must follow loadTasks, because the adapter captures the current list object;
        // building the adapter first would bind it to the empty list that loadTasks discards.
        setupRecyclerView()
        setupListeners()
        updateUI()
    }

    /**
     * Content draws behind a transparent status bar with the light-status-bar appearance off, so
     * the status bar uses its light icon style. On API 30 and later, the insets controller also
     * clears that appearance by passing 0 as the value with the light-status-bar mask.
     */
    private fun makeImmersive() {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        window.decorView.systemUiVisibility = flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.statusBarColor = android.graphics.Color.TRANSPARENT
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnClearCompleted = findViewById(R.id.btn_clear_completed)
        rvTasks = findViewById(R.id.rv_tasks)
        fabAddTask = findViewById(R.id.fab_add_task)
        layoutEmpty = findViewById(R.id.layout_empty)
        tvTaskCount = findViewById(R.id.tv_task_count)
        tvCompletedCount = findViewById(R.id.tv_completed_count)
    }

    private fun setupRecyclerView() {
        // Each callback gets the row's current adapter position, changes tasks in place and
        // notifies only that row, then saves and refreshes the counters. Edit hands off to a
        // dialog that saves on its own.
        adapter = TodoAdapter(tasks,
            onToggle = { position ->
                tasks[position].isCompleted = !tasks[position].isCompleted
                adapter.notifyItemChanged(position)
                saveTasks()
                updateUI()
            },
            onDelete = { position ->
                tasks.removeAt(position)
                adapter.notifyItemRemoved(position)
                saveTasks()
                updateUI()
            },
            onEdit = { position ->
                showEditDialog(position)
            }
        )
        rvTasks.layoutManager = LinearLayoutManager(this)
        rvTasks.adapter = adapter
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnClearCompleted.setOnClickListener {
            // The count is taken before removal so that the dialog and the toast can report it;
            // when it is 0, only a toast is shown.
            val completed = tasks.count { it.isCompleted }
            if (completed == 0) {
                Toast.makeText(this, "No completed tasks to clear", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The message changes with the count: 1 gives "Remove 1 completed task?" and 3 gives
            // "Remove 3 completed tasks?".
            AlertDialog.Builder(this)
                .setTitle("Clear Completed")
                .setMessage("Remove $completed completed task${if (completed > 1) "s" else ""}?")
                .setPositiveButton("Clear") { _, _ ->
                    tasks.removeAll { it.isCompleted }
                    // The removed rows may be scattered through the list, so the whole list is
                    // rebound instead of sending single-item removals.
                    adapter.notifyDataSetChanged()
                    saveTasks()
                    updateUI()
                    Toast.makeText(this, "$completed task${if (completed > 1) "s" else ""} cleared", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        fabAddTask.setOnClickListener { showAddDialog() }
    }

    private fun showAddDialog() {
        val input = EditText(this).apply {
            hint = "Enter task..."
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setPadding(48, 32, 48, 32)
            textSize = 16f
        }

        AlertDialog.Builder(this)
            .setTitle("New Task")
            .setView(input)
            .setPositiveButton("Add") { _, _ ->
                val title = input.text.toString().trim()
                // A blank or whitespace-only title adds nothing, and the dialog still closes.
                if (title.isNotEmpty()) {
                    val task = TodoTask(title = title)
                    // New tasks go in at index 0, so the list shows the newest first; scrolling to
                    // 0 keeps the inserted row in view.
                    tasks.add(0, task)
                    adapter.notifyItemInserted(0)
                    rvTasks.scrollToPosition(0)
                    saveTasks()
                    updateUI()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()

        input.requestFocus()
        // The keyboard request waits 200 ms so it runs after the dialog's window is shown and the
        // field can take input.
        input.postDelayed({
            val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }, 200)
    }

    /**
     * The position is captured when the dialog opens and is reused when Save is pressed.
     */
    private fun showEditDialog(position: Int) {
        val task = tasks[position]
        val input = EditText(this).apply {
            setText(task.title)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setPadding(48, 32, 48, 32)
            textSize = 16f
            // This puts the cursor after the existing title.
            setSelection(text.length)
        }

        AlertDialog.Builder(this)
            .setTitle("Edit Task")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val newTitle = input.text.toString().trim()
                if (newTitle.isNotEmpty()) {
                    tasks[position].title = newTitle
                    adapter.notifyItemChanged(position)
                    // A rename does not change the total or completed counts, so updateUI is not
                    // called here.
                    saveTasks()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()

        input.requestFocus()
        input.postDelayed({
            val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }, 200)
    }

    private fun updateUI() {
        val total = tasks.size
        val completed = tasks.count { it.isCompleted }
        // The label changes with the total: 0 gives "0 Tasks", 1 gives "1 Task" and 2 gives "2
        // Tasks".
        tvTaskCount.text = "$total Task${if (total != 1) "s" else ""}"
        tvCompletedCount.text = "$completed Completed"
        // Exactly one of the empty placeholder and the list is visible at a time.
        layoutEmpty.visibility = if (total == 0) View.VISIBLE else View.GONE
        rvTasks.visibility = if (total == 0) View.GONE else View.VISIBLE
    }

    private fun saveTasks() {
        // The entire list is serialized on every save, so after each change the stored JSON
        // matches memory. apply writes the value asynchronously.
        val json = gson.toJson(tasks)
        prefs.edit().putString("todo_tasks", json).apply()
    }

    private fun loadTasks() {
        // A null value means nothing has been saved yet, so the initial empty list stays.
        val json = prefs.getString("todo_tasks", null)
        if (json != null) {
            val type: Type = object : TypeToken<MutableList<TodoTask>>() {}.type
            tasks = gson.fromJson(json, type) ?: mutableListOf()
        }
    }

    /**
     * The adapter reads the same list object that the activity changes and never edits it itself;
     * every change goes through the callbacks.
     */
    inner class TodoAdapter(
        private val tasks: List<TodoTask>,
        private val onToggle: (Int) -> Unit,
        private val onDelete: (Int) -> Unit,
        private val onEdit: (Int) -> Unit
    ) : RecyclerView.Adapter<TodoAdapter.TaskViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_todo_task, parent, false)
            return TaskViewHolder(view)
        }

        override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
            val task = tasks[position]
            holder.tvTitle.text = task.title
            holder.checkbox.isChecked = task.isCompleted

            // Both branches set the text style because rows are recycled; a holder last bound to a
            // completed task would otherwise keep its strike-through and color.
            if (task.isCompleted) {
                holder.tvTitle.paintFlags = holder.tvTitle.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                holder.tvTitle.setTextColor(android.graphics.Color.parseColor("#94A3B8"))
            } else {
                holder.tvTitle.paintFlags = holder.tvTitle.paintFlags and android.graphics.Paint.STRIKE_THRU_TEXT_FLAG.inv()
                holder.tvTitle.setTextColor(android.graphics.Color.parseColor("#1E293B"))
            }

            // These listeners read adapterPosition at click time instead of the bound position,
            // because inserts and removals shift rows without rebinding them. NO_POSITION is
            // skipped, which happens while a row is being removed.
            holder.checkbox.setOnClickListener { holder.adapterPosition.let { if (it != RecyclerView.NO_POSITION) onToggle(it) } }
            holder.btnDelete.setOnClickListener { holder.adapterPosition.let { if (it != RecyclerView.NO_POSITION) onDelete(it) } }
            holder.itemView.setOnClickListener { holder.adapterPosition.let { if (it != RecyclerView.NO_POSITION) onEdit(it) } }
        }

        override fun getItemCount(): Int = tasks.size

        inner class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val checkbox: CheckBox = itemView.findViewById(R.id.cb_task)
            val tvTitle: TextView = itemView.findViewById(R.id.tv_task_title)
            val btnDelete: ImageButton = itemView.findViewById(R.id.btn_delete_task)
        }
    }
}
