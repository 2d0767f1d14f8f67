# trackHelper.sh - pipeline server script (stand-in, stubs/pipeline-server/bin): the functions the
# bash of the client's Tracking and SubmissionHistoryHelper calls. They write hist.hist, the
# submission's track file and the log copy in the module folder; the record format is described in
# Tracking's javadoc:
#   <time>;<task>;<event>[;<field>...]

# submit_entry <module> <name> <scriptFile> <scriptFolder> <type> <software>
submit_entry() {
	_g_module_folder="$HOME/$1"
	mkdir -p "$_g_module_folder/track" "$_g_module_folder/log"
	_g_submit_time=$(date +%s)
	_g_script_id="${_g_submit_time}_$$"
	_g_track_file="$_g_module_folder/track/${2}_${_g_submit_time}.track"
	_g_log_cache="$_g_module_folder/log/${2}_${_g_submit_time}.log"
	printf '%s;%s;%s;%s;%s;%s\n' "$_g_submit_time" "$2" "$3" "$4" "$5" "$6" >> "$_g_module_folder/hist.hist"
}

# track_write <event> [<field>...]: one record of the current task (none before submit_entry)
track_write() {
	[ -n "$_g_track_file" ] || return 0
	local IFS=';'
	local record="$(date +%s);${_g_track_task};$*"
	printf '%s\n' "${record//$'\n'/ }" >> "$_g_track_file"
}

# track_log <event> <task>: Started records the script's process id
track_log() {
	_g_track_task=$2
	if [ "$1" = Started ]; then track_write Started "$$"; else track_write "$1"; fi
}

track_info() { track_write Info "$@"; }                      # <type> <key> <value>
track_check() { track_write Check "$@"; }                    # <type> <level> <file> <name> <msg>
track_warning() { track_write Warning "$@"; }                # <msg>
track_processing() { track_write Processing "$@"; }          # <files> [<sub program>]
track_processed() { track_write Processed "$@"; }            # <files>
track_processed_fail() { track_write ProcessedFail "$@"; }   # <files>

# track_end <task> <status> <msg>
track_end() { _g_track_task=$1; track_write Ended "$2" "$3"; }

# cache_log <logFile> <name>: the log's copy in the module's log folder
cache_log() { [ -n "$_g_log_cache" ] && cp "$1" "$_g_log_cache"; }

# track_signal <module> <name> <date> <Paused|Resumed|Canceled>: pauses, resumes or stops the
# submission's running script (the process group of its first Started record's pid) and appends
# the record: Paused, Resumed, or Ended;Canceled once the group has gone.
track_signal() {
	_g_track_file="$HOME/$1/track/${2}_${3}.track"
	local started pid i
	started=$(grep -m1 '^[0-9]*;[^;]*;Started;' "$_g_track_file") || return 1
	IFS=';' read -r _ _g_track_task _ pid <<< "$started"
	case $4 in
	Paused) kill -STOP -- "-$pid" && track_write Paused ;;
	Resumed) kill -CONT -- "-$pid" && track_write Resumed ;;
	Canceled)
		kill -TERM -- "-$pid" || return 1
		kill -CONT -- "-$pid" 2>/dev/null
		for i in $(seq 50); do kill -0 -- "-$pid" 2>/dev/null || break; sleep 0.1; done
		track_write Ended Canceled "Stopped by the user" ;;
	*) return 1 ;;
	esac
}

# delete_entry <module> <name> <date>: removes the submission's line from hist.hist, its track file
# and its log copy
delete_entry() {
	local folder="$HOME/$1"
	rm -f "$folder/track/${2}_${3}.track" "$folder/log/${2}_${3}.log"
	[ -f "$folder/hist.hist" ] || return 0
	awk -F';' -v d="$3" -v n="$2" '!($1 == d && $2 == n)' "$folder/hist.hist" > "$folder/hist.hist.tmp" &&
		mv "$folder/hist.hist.tmp" "$folder/hist.hist"
}
