# trackHelper.sh - pipeline server script (stand-in, stubs/pipeline-server/bin): the functions the
# bash of the client's Tracking calls. They write hist.hist, the submission's track file and the
# log copy in the module folder; the record format is described in Tracking's javadoc:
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
