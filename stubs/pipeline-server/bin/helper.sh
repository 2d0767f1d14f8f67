# helper.sh - pipeline server script (stand-in, stubs/pipeline-server/bin): the bash helpers that
# the client's generated job scripts (BashHelper) call. Sourced by the script after it sets
# max_num_process; found on PATH (Constants.PIPELINE_BASE_PATH).

# Semaphore bounding the background processes to max_num_process: a FIFO holding one token per
# free slot, open read-write on descriptor ${semaphoreVar}.
[[ $max_num_process =~ ^[0-9]+$ ]] && (( max_num_process > 0 )) || max_num_process=1
_sem_fifo=$(mktemp -u "${TMPDIR:-/tmp}/semaphore.XXXXXX")
mkfifo "$_sem_fifo"
exec {semaphoreVar}<>"$_sem_fifo"
rm -f "$_sem_fifo"
for ((_s = 0; _s < max_num_process; _s++)); do echo >&"$semaphoreVar"; done

# s_wait_p <fd>: take a slot, waiting for one to be free
s_wait_p() { local _token; read -r -u "$1" _token; }
# s_signal_v <fd>: give the slot back
s_signal_v() { echo >&"$1"; }

# Lock serialising the background processes' output on the script's log (BashHelper.mutex)
SCREEN_LOG_LOCK_HANDLER=9
SCREEN_LOG_LOCK_FILENAME="${TMPDIR:-/tmp}/screen_log_lock_$$"
trap 'rm -f "$SCREEN_LOG_LOCK_FILENAME"' EXIT

# getaArrayCount <array name>: the number of entries of the (associative) array
getaArrayCount() { local -n _array="$1"; echo "${#_array[@]}"; }
